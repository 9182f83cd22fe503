package com.company.product;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File paths for Uris that a picker returns.
 */
public class FileUtils {

    static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * The path of the file behind the Uri: file Uris give their path, external-storage documents
     * ("primary:dir/file") the path on that volume, and other content Uris their data column.
     * Null when it can't tell.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(scheme))
            return null;

        try {
            if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority())) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
                String path = split.length > 1 ? split[1] : "";
                if ("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + path;
                return "/storage/" + split[0] + "/" + path;
            }

            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null)
                return null;
            try {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0 && cursor.moveToFirst())
                    return cursor.getString(column);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
