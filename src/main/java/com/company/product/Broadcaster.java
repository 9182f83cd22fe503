package com.company.product;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class Broadcaster {

	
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
