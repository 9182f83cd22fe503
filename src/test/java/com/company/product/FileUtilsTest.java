/*
 * Checks that FileUtils.getPath turns file, external-storage document and content URIs into file
 * paths, and returns null for unknown providers, other schemes and a null URI.
 */
package com.company.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * A content provider that answers every query with one row whose DATA column is
     * /sdcard/Pictures plus the URI path, so /7.jpg gives /sdcard/Pictures/7.jpg.
     */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/sdcard/Pictures" + uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static String path(String uri) {
        return FileUtils.getPath(RuntimeEnvironment.getApplication(), Uri.parse(uri));
    }

    /**
     * Builds an external-storage document URI whose id has the form volume:relative path.
     */
    static String document(String id) {
        return FileUtils.getPath(RuntimeEnvironment.getApplication(), DocumentsContract.buildDocumentUri(FileUtils.EXTERNAL_STORAGE_DOCUMENTS, id));
    }

    @Test
    public void pickedUrisGiveTheFilePath() {
        // The %20 in the file URI is decoded to a space.
        assertEquals("/sdcard/Download/a b.txt", path("file:///sdcard/Download/a%20b.txt"));
        // Volume primary maps to the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.txt", document("primary:Download/a.txt"));
        // Any other volume id becomes /storage/ plus the id, followed by the relative path.
        assertEquals("/storage/1A2B-3C4D/DCIM/x.jpg", document("1A2B-3C4D:DCIM/x.jpg"));

        // Registers Media under media.test so that the content URI below is resolved through its
        // query.
        Robolectric.setupContentProvider(Media.class, "media.test");
        assertEquals("/sdcard/Pictures/7.jpg", path("content://media.test/7.jpg"));
    }

    @Test
    public void unknownUrisGiveNull() {
        // No provider is registered for this authority.
        assertNull(path("content://nobody.here/1"));
        assertNull(path("http://host/a.txt"));
        assertNull(FileUtils.getPath(RuntimeEnvironment.getApplication(), null));
    }
}
