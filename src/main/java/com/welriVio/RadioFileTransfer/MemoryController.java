package com.welriVio.RadioFileTransfer;

import android.os.Environment;

public class MemoryController {

    /**
     * Free bytes on external storage that this app may use.
     */
    public static long getAvailableExternalMemorySize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
