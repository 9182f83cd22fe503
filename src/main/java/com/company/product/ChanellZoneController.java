/*
 * Changes the radio's channel or zone over an Xcmp link and reads the text the radio shows. The
 * two change methods build a ChannelZoneSelectRequestMessage and send it, only logging the send
 * result. GetItemDisplayText starts a chain of requests. First a menu-exit request is sent; its
 * send callback saves the transaction id and subscribes a reply listener. On the matching
 * navigation reply, that listener unsubscribes and sends a display-text query, whose own send
 * callback subscribes a second listener. The second listener splits the returned bytes into lines
 * and passes one line to TMSService. The ids, DisplayTextMessage and the subscriptions live in
 * fields, so a chain started before the previous one ends overwrites the saved ids.
 */
package com.company.product;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.Belrevik.Delegates.XcmpMessageReceived;
import com.Belrevik.Enum.CharacterEncodingTypeDataField;
import com.Belrevik.Enum.ClassDataField;
import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DispTxtToken;
import com.Belrevik.Enum.DisplayMode;
import com.Belrevik.Enum.DisplayRegionDataField;
import com.Belrevik.Enum.DisplayTimedDataField;
import com.Belrevik.Enum.MenuOrListFunction;
import com.Belrevik.Enum.XcmpOpcode;
import com.Belrevik.Messages.ChannelZoneSelectRequestMessage;
import com.Belrevik.Messages.XcmpDataField;
import com.Belrevik.Messages.XcmpDisplayTextReply;
import com.Belrevik.Messages.XcmpMessage;
import com.Belrevik.Xcmp;
import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.Enums.SendStatus;
import com.Pelletro.Messages.XnlMessage;
import com.motorola.Console;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChanellZoneController{

	Xcmp xcmp = null;
	Context m_context;
	

	public ChanellZoneController(Xcmp xcmp,Context context){
		this.xcmp = xcmp;	
		m_context =context;
	}

	public void ChangeChannelZone(short ZoneNumber){
		
		// Built with type byte 7, channel 0 and the given zone.
		ChannelZoneSelectRequestMessage ChannelZoneSelectRequest = new ChannelZoneSelectRequestMessage((byte)7);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			
			ChannelZoneSelectRequest.setChannelNumber((short)0);
			ChannelZoneSelectRequest.setZoneNumber(ZoneNumber);
			
			// If rendering throws, the exception is only printed and the request below is still
			// sent.
			ChannelZoneSelectRequest.messageValue = ChannelZoneSelectRequest.renderParameters(os);
			os.close();						
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		
		
		
		
		// The send status is not checked; the callback only logs.
		MessageSendStatusDelegate message = new MessageSendStatusDelegate() {
			
			   @Override
			   public void run(XnlMessage message, SendStatus status) {
				 
				   
					Log.d("TESTXCMP","ChangeChannelSended");
				   
			   }
	    };
	    
		
		
		if (xcmp!=null){
			xcmp.Send(ChannelZoneSelectRequest, message,null);	
		}
		
		
	}
	
	/**
	 * Request type 3 when Next is true and 4 otherwise, always with channel 1 and zone 0.
	 */
	public void ChangeChannel(boolean Next){
		
		byte ChanellEnumValue=3;
		if (!Next){
			ChanellEnumValue=4;
		}
		
		ChannelZoneSelectRequestMessage ChannelZoneSelectRequest = new ChannelZoneSelectRequestMessage(ChanellEnumValue);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		
		ChannelZoneSelectRequest.setChannelNumber((short)1);
		ChannelZoneSelectRequest.setZoneNumber((short)0);
		
		
		
		
		MessageSendStatusDelegate message = new MessageSendStatusDelegate() {
			   @Override
			   public void run(XnlMessage message, SendStatus status) {
					Log.d("TESTXCMP","ChangeChannelSended");
			   }
	    };
	    
		xcmp.Send(ChannelZoneSelectRequest, message,null);	
		
	}

	/**
	 * The send callback Handle_go_to_main_menu continues the chain once this request has been
	 * sent.
	 */
	public void EnterHomeScreen(){
		xcmp.GetMenu().SendMenuOrListNavigRequest(		
				MenuOrListFunction.Exit_MenuOrList,
				DisplayMode.Menu,
				(short)0,
				(short)0,
				Handle_go_to_main_menu
				);
	}

	//  отправка запроса для получения сообщения  отображаемого на экране
	public void GetItemDisplayText(){
		//  выходим из меню
		EnterHomeScreen();

	}

	//////////////////////////// 
	
	XcmpMessageReceived Xcmp_Reply_go_to_main_menu = new XcmpMessageReceived() {
		
		
		@Override
		public void run(XcmpMessage message, Object parameter) {	
			Console.WriteLine("Xcmp_Reply_go_to_main_menu"  + message.getXcmpOpcode() +" " + XcmpOpcode.NAVREP.code +" " +  id_go_to_main_menu+" " +message.getXnlMessage().GetTransactionId());
			
			
			// Reacts only to a NAVREP carrying the id saved by Handle_go_to_main_menu. Any other
			// message leaves the listener subscribed.
			if (message.getXcmpOpcode()==XcmpOpcode.NAVREP.code &&  id_go_to_main_menu==message.getXnlMessage().GetTransactionId() ){
				
				// Unsubscribes first, so a repeated reply with the same id cannot start a second
				// query.
				xcmp.OnMessageReceived.Remove(Xcmp_Reply_go_to_main_menu);
			
			
				
	
				// Query parameters: overlay region, permanent, menu class, ISO Latin-1, and zero
				// text bytes.
				XcmpDataField xcmpDataField = new XcmpDataField();
				
				
				xcmpDataField.setDisplayRegion(DisplayRegionDataField.Overlay_Text);
				xcmpDataField.setTimedDisplay(DisplayTimedDataField.Permanent);
				xcmpDataField.setClassDataField(ClassDataField.Menu);
				xcmpDataField.setCharacterEncodingType(CharacterEncodingTypeDataField.ISOLatin1);
				xcmpDataField.setNumberOfDisplayTextBytes((short)0);
				
				// Asks for Region0; Handle_ContactOnDisplayText subscribes the reply listener once
				// the query has been sent.
				xcmp.GetErgonomicOutput().SendDisplayTextRequest(DispTxtFunction.Query,DispTxtToken.Region0,xcmpDataField,Handle_ContactOnDisplayText);
				
				
			}
			
			
			
		}
	
	};
	
	/**
	 * Transaction id of the latest menu-exit request; 0 until the first send.
	 */
	int id_go_to_main_menu = 0;
	/**
	 * Subscribes inside the send callback, once the transaction id is known, and does so whatever
	 * sendStatus is.
	 */
	MessageSendStatusDelegate Handle_go_to_main_menu = new MessageSendStatusDelegate() {

		@Override
		public void run(XnlMessage xnlMessage, SendStatus sendStatus) {
			// Event for attempt to send
			
			id_go_to_main_menu = xnlMessage.GetTransactionId();
			xcmp.OnMessageReceived.Add(Xcmp_Reply_go_to_main_menu);
			
			Console.WriteLine("Handle_go_to_main_menu "+sendStatus);
			
		}
	};
	
	//////////////////////////// 
	
	
	
	
	short getDisplayTextTransactionID = 0;
	private final String radioIsBusyText = "The radio is busy now";
	/**
	 * Same pattern as Handle_go_to_main_menu, for the display-text query.
	 */
	MessageSendStatusDelegate Handle_ContactOnDisplayText = new MessageSendStatusDelegate() {

		@Override
		public void run(XnlMessage xnlMessage, SendStatus sendStatus) {
			// Event for attempt to send
			getDisplayTextTransactionID = xnlMessage.GetTransactionId();
			xcmp.OnMessageReceived.Add(Xcmp_ContactOnDisplayTextReply);
		}
	};

	XcmpMessageReceived Xcmp_ContactOnDisplayTextReply = new XcmpMessageReceived() {
		
		
		@Override
		public void run(XcmpMessage message, Object parameter) {
			// Only the DISPTXTRP with the saved id is handled; the id is then reset to 0 and the
			// listener removed.
			if (message.getXcmpOpcode() == XcmpOpcode.DISPTXTRP.code && getDisplayTextTransactionID == message.getXnlMessage().GetTransactionId()) {
				getDisplayTextTransactionID = 0;
				xcmp.OnMessageReceived.Remove(Xcmp_ContactOnDisplayTextReply);
				
				XcmpDisplayTextReply displaytextReply =(XcmpDisplayTextReply)message;
				
				DisplayTextMessage = displaytextReply.getDataField().getDisplayText();
				Log.d("TESTXCMP", "DisplayTextMessage length = " + DisplayTextMessage.length +" "+ (DisplayTextMessage.length > 1 ? DisplayTextMessage[1] : "")+ " " +Xcmp.print(DisplayTextMessage));
				// Used only for the log. Java's "UTF-16" decoder honours a byte-order mark and
				// otherwise reads big-endian.
				String st = new String(DisplayTextMessage, Charset.forName("UTF-16"));
				Log.d("TESTXCMP", st);

				// While any listed code is present, the busy text is sent to the service and the
				// whole chain reruns after 2 s. Each rerun that still finds a code schedules
				// another one.
				if (isContainsIconCode()) {
					// radio is busy, will do one more try to get displayText			
					
					Thread t = new Thread() {
						@Override
						public void run() {
							
							try {
								sleep(2000);
								
							} catch (InterruptedException e) {
								// An interruption is only printed; the retry still runs.
								e.printStackTrace();
							}

							GetItemDisplayText();
						}
					};

					Intent channell_zone = new Intent(m_context, TMSService.class); 
					channell_zone.setAction("SendChannelName");
					channell_zone.putExtra("ChannelName", radioIsBusyText);
					m_context.startService(channell_zone);
					t.start();
				}
				else {
					ArrayList<String> DisplayTextArray = GetLinesText(new ByteArrayInputStream(DisplayTextMessage));
										
					Intent channell_zone = new Intent(m_context, TMSService.class); 
					channell_zone.setAction("SendChannelName");
					// Index 1 is the second non-empty line. With fewer lines no name is known, and
					// the name sent is empty.
					channell_zone.putExtra("ChannelName", DisplayTextArray.size() > 1 ? DisplayTextArray.get(1) : "");
					m_context.startService(channell_zone);
					
					Log.d("TESTXCMP", Arrays.toString(DisplayTextArray.toArray()));
				}
			}
		}
	
	};
	
	/**
	 * Bytes of the last matching display-text reply; isContainsIconCode reads them and needs them
	 * non-null.
	 */
	byte[] DisplayTextMessage;
	
	private byte[] activeCallScreenLargeIconAlert = new byte[] {(byte) 0xEF, (byte) 0xA9};
	private byte[] activeCallScreenPrivateCall = new byte[] {(byte) 0xEF, (byte) 0xAA};
	private byte[] activeCallScreenGroupCall = new byte[] {(byte) 0xEF, (byte) 0xAB};
	
	private byte[] activeCallScreenLargeIconDigitalPhonePatchPrivateCall = new byte[] {(byte) 0xEF, (byte) 0x7C};
	private byte[] activeCallScreenLargeIconDigitalPhonePatchGroupCall = new byte[] {(byte) 0xEF, (byte) 0x7B};
	private byte[] activeCallScreenLargeIconDGNATalkgroupCall = new byte[] {(byte) 0xE8, (byte) 0x43};
	
	/**
	 * Naive substring search. For array {1,2,3} and search {2,3}, limit is 1 and i=1 matches both
	 * bytes, so the result is true. An empty search returns true when array is non-empty; a search
	 * longer than array returns false.
	 */
	static boolean SearchBytes(byte[] array, byte[] search) {
	    int len = search.length;
	    int limit = array.length - len;
	    for (int i = 0; i <= limit; i++) {
	        int k = 0;
	        while (k < len) {
	            if (search[k] != array[i + k]) {
	                break;
	            }
	            ++k;
	        }
	        if (k == len) {
	            return true;
	        }
	    }
	    return false;
	}

	/** 
	 * Returns true if text contains icons like `Alert icon` in Private call, Group call etc.
	 */
	private boolean isContainsIconCode() {
		// Stops one byte early so that i+1 stays in range; arrays of length 0 or 1 give false. The
		// five second bytes are tested only after a match on the alert array's first byte. The
		// DGNA pair is tested on its own first byte.
		for(int i = 0; i < DisplayTextMessage.length - 1; i++) {
			if(DisplayTextMessage[i] == activeCallScreenLargeIconAlert[0]) {
				if(DisplayTextMessage[i + 1] == activeCallScreenLargeIconAlert[1]) {
					return true;
				}
				if(DisplayTextMessage[i + 1] == activeCallScreenPrivateCall[1]) {
					return true;
				}
				if(DisplayTextMessage[i + 1] == activeCallScreenGroupCall[1]) {
					return true;
				}
				if(DisplayTextMessage[i + 1] == activeCallScreenLargeIconDigitalPhonePatchPrivateCall[1]) {
					return true;
				}
				if(DisplayTextMessage[i + 1] == activeCallScreenLargeIconDigitalPhonePatchGroupCall[1]) {
					return true;
				}
			}
			else if (DisplayTextMessage[i] == activeCallScreenLargeIconDGNATalkgroupCall[0]) {
				if(DisplayTextMessage[i + 1] == activeCallScreenLargeIconDGNATalkgroupCall[1]) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Reads one byte at a time. Each 0x4d byte starts a line, read by ReadTextFromLine up to the
	 * next 0x1B; every other byte is skipped. Non-empty lines are decoded as UTF-16. Example:
	 * 0x4d,0x00,0x41,0x00,0x1B yields the line bytes {0x00,0x41} and the string "A".
	 */
	public ArrayList<String> GetLinesText(ByteArrayInputStream s) {
		ArrayList<String> text = new ArrayList<String>();
		try {
			while (s.available() != 0) {
				int startLineObject = s.read();
				if (startLineObject == 0x4d) {
					byte[] Line = ReadTextFromLine(s);
					if (Line.length > 0) {
						
						String st = new String(Line, Charset.forName("UTF-16"));
						text.add(st);
					}
				}

			}
			
			s.close();
		} catch (IOException ex) {
			Log.d("TESTXCMP",ex.getMessage());			
		}
		return text;
	}

	/**
	 * Returns an empty array when the stream ends before a 0x1B separator or the line is empty.
	 */
	byte[] ReadTextFromLine(ByteArrayInputStream s) throws IOException {
		
		List<Byte> temp = new ArrayList<Byte>();
		int separator = 0x1B;
		
		boolean find_separate = false;
		// The separator is consumed but not kept in temp.
		while (s.available() != 0) {
		int ch = s.read();
			if (ch == separator) {
				find_separate = true;
				break;
			}
			temp.add((byte) ch);
		}

		if (find_separate == false || temp.isEmpty()) {
			return new byte[] {};
		}
		// Drops the last byte read before the separator, so {0x00,0x41,0x00} becomes {0x00,0x41}.
		// A line of one byte becomes empty.
		temp.remove(temp.size() - 1);
		
		
		
		
		Log.d("TESTXCMP",Arrays.toString(temp.toArray()));
		
		return toByteArray(temp);
	}
	
	/**
	 * Unboxes each element in list order; a null element throws NullPointerException.
	 */
	public static byte[] toByteArray( List<Byte> byteList) {
	       int i = 0;
	       byte[] byteArray = new byte[byteList.size()];
	       for (Byte wrapperByte : byteList) {
	           byteArray[i++] = wrapperByte;   // auto unboxing
	       }
	       return byteArray;
	   }
}
