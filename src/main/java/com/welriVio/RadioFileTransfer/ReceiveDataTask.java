/*
 * Writes a received chunk in the background, using only the first request: its data goes to
 * FileDownloadIntentService.stream at its offset. The result is WriteData's outcome, or false when
 * no stream is open.
 */
package com.welriVio.RadioFileTransfer;

import android.os.AsyncTask;
import android.util.Log;

import com.welriVio.FileTransferService;

public class ReceiveDataTask extends AsyncTask<FileTransferService.DataRequest, Void, Boolean>
{
    @Override
    protected Boolean doInBackground(FileTransferService.DataRequest... params) {
        if(FileDownloadIntentService.stream != null)
            return FileDownloadIntentService.stream.WriteData(params[0].data, params[0].offset);
        else
        {
            Log.d("TestUDP", "Stream is null");
            return false;
        }
    }
}
