package com.company.product;

/**
 * Receives the single result code once a storage permission request ends.
 */
public interface StoragePermissionReceiver {
    void OnPermissionResult(int permissionResult);
}
