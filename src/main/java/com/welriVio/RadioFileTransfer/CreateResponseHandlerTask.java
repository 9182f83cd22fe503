/*
 * An AsyncTask that, on its background thread, sets its thread's priority one below maximum and
 * builds a ResponseHandler from the first argument's fields. Nothing is returned or kept.
 */
package com.welriVio.RadioFileTransfer;

import android.os.AsyncTask;

public class CreateResponseHandlerTask extends AsyncTask<ResponseHandlerDataClass, Void, Void> {

    @Override
    protected Void doInBackground(ResponseHandlerDataClass... params) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
        new ResponseHandler(params[0].messageToSend,
                params[0].responseID,
                params[0].requestResponseType,
                params[0].timeout,
                params[0].recipient,
                params[0].seqNumber);
        return null;
    }
}
