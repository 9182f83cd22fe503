package com.company.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Manifest receiver for BOOT_COMPLETED. It starts TMSService with BOOT_FINISH, which reconnects
 * the last radio unless the user had disconnected by hand.
 */
public class BootBroadcast extends BroadcastReceiver {

    public static String BOOT_FINISH = "BOOT_FINISH";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BootBroadcast", "onReceive " + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent service = new Intent(context, TMSService.class);
            service.setAction(BOOT_FINISH);
            context.startService(service);
        }
    }
}
