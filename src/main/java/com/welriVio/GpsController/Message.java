/*
 * Abstract base for messages with optional raw received bytes and a creation time. Subclasses
 * supply Render, and Dump reports only the date.
 */
package com.welriVio.GpsController;

import java.util.Date;

public abstract class Message {

		//PROPERTIES
		public byte[] ReceivedRawData;
		public Date date;

		
		//ctors
		protected Message() {date = new Date();}
		protected Message(byte[] rawdata) {
			ReceivedRawData = rawdata;
			date = new Date();
		}
		
		//METHODS
		public	abstract byte[] Render();
		public String Dump(){
			String res="";
			res += "Date: "+date.toString();
			return res;
		}
}
