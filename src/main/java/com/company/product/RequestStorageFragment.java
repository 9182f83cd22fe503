/*
 * Asks for external storage read and write permissions as soon as the fragment is created, then
 * reports one combined code to the receiver given in its constructor and removes itself. The
 * caller adds the fragment, onCreate sends the request, and the system answers through
 * onRequestPermissionsResult.
 */
package com.company.product;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.M)
public class RequestStorageFragment extends Fragment {
    private static final int PERMISSIONS_REQUEST_CODE = 123753;

    private StoragePermissionReceiver permissionReceiver = null;

    public RequestStorageFragment() {
    }

    /**
     * Only this constructor sets a receiver; a fragment the framework recreates goes through the
     * no-argument one and is removed in onCreate.
     */
    @SuppressLint("ValidFragment")
    public RequestStorageFragment(StoragePermissionReceiver permissionReceiver) {
        this.permissionReceiver = permissionReceiver;
    }

    // Без получателя результата запрашивать разрешения незачем - фрагмент сразу удаляется
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (permissionReceiver == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE);
    }

    // Результат: 1 - все разрешения выданы, 2 - отказано (можно запросить снова),
    // 0 - отказано без возможности повторного запроса
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) return;

        int result;

        if (permissions.length == 0 || grantResults.length == 0) result = 2;
        else {
            result = 1;
            for (int i = 0; i < permissions.length && i < grantResults.length; i++)    {
                if (grantResults[i] != PackageManager.PERMISSION_DENIED) continue;

                // Having no rationale to show means further prompts are blocked, so 0 ends the
                // loop; a plain denial keeps 2 and checks on, so a later blocked permission still
                // gives 0.
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    result = 0;
                    break;
                }
                result = 2;
            }
        }

        if (permissionReceiver != null) permissionReceiver.OnPermissionResult(result);

        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
