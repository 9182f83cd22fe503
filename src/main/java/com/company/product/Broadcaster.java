package com.company.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Broadcaster {

	/**
	 * Registers receiver for the app's own actions so that other apps can't send them: only a
	 * sender holding the app's signature permission gets through, and from Android 13 on the
	 * receiver is not exported as well. A filter for Android's own actions (android.*, such as
	 * Bluetooth's, which the Bluetooth app sends under its own uid) stays exported.
	 */
	public static Intent RegisterReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (filter.getAction(0).startsWith("android."))
			return context.registerReceiver(receiver, filter);
		String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return context.registerReceiver(receiver, filter, permission, null, Context.RECEIVER_NOT_EXPORTED);
		return context.registerReceiver(receiver, filter, permission, null);
	}

	
	/**
	 * Each map entry becomes a string extra, and an empty map sends the bare action.
	 */
	public static void SendBroadcastCommand(Context context,String action,Map<String, String> map) {
		Intent intent = new Intent(action);
		
		for (Map.Entry<String, String> item : map.entrySet()) {
		    String key = item.getKey();
		    String value = item.getValue();
		    
		    intent.putExtra(key, value);
		}
		
		context.sendBroadcast(intent);
	}
	
	/**
	 * Always uses the fixed extra keys "message" and "func".
	 */
	public static void SendBroadcastCommand(Context context,String action,String message,String func) {
		Intent intent = new Intent(action);
		intent.putExtra("message", message);
		intent.putExtra("func", func);
		
		context.sendBroadcast(intent);
	}


	
	/**
	 * Sends the action with no extras.
	 */
	public static void SendBroadcastCommand(Context context,String action) {
		Map<String, String> map = new HashMap<String, String>();
		SendBroadcastCommand(context,action,map);
	}
}
