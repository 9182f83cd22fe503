/*
 * Maps each notification icon kind to a drawable resource id: the transfer and error kinds use
 * Android's stock status-bar icons, while Service and TextMessage ask
 * FileTransferService.serviceNotifications for one by resource name.
 */
package com.welriVio.RadioFileTransfer;

import com.welriVio.FileTransferService;

public enum Icons {
    DownloadAnim,
    DownloadEnded,
    UploadAnim,
    UploadEnded,
    Service,
    Error,
    TextMessage;
    /**
     * Every constant returns inside the switch, so 0 is reached only if nothing matches; a null
     * icon throws NullPointerException.
     */
    public static int GetIconByName(Icons icon)
    {
        switch (icon)
        {
            case Error:
                return android.R.drawable.stat_notify_error;
            case UploadAnim:
                return android.R.drawable.stat_sys_upload;
            case UploadEnded:
                return android.R.drawable.stat_sys_upload_done;
            case DownloadAnim:
                return android.R.drawable.stat_sys_download;
            case DownloadEnded:
                return android.R.drawable.stat_sys_download_done;
            case Service:
                return FileTransferService.serviceNotifications.getIcon("file_icon_notification");
            case TextMessage:
                return FileTransferService.serviceNotifications.getIcon("message_icon_notification");

        }
        return 0;
    }

}
