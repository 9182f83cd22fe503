package com.welriVio.GpsController;

import java.util.Date;

public abstract class Message {

		//PROPERTIES
		public byte[] ReceivedRawData;
		public Date date;

		
		//ctors
		protected Message() {date = new Date();}
		/**
		 * date stays null here, while Dump calls date.toString().
		 */
		protected Message(byte[] rawdata) {
			ReceivedRawData = rawdata;
		}
		
		//METHODS
		public	abstract byte[] Render();
		public String Dump(){
			String res="";
			res += "Date: "+date.toString();
			return res;
		}
}
