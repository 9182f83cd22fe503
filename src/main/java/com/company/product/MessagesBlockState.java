/*
 * Reads the radio's menu display over XCMP to decide whether messages are blocked, and reports
 * that result once through OnGetState. Request starts a chain of steps: exit the menu, enter it,
 * query the display text, then exit again. Each send-status delegate stores the transaction id of
 * the message it sent and registers the matching reply listener. Each listener acts only on a
 * reply with the expected opcode and that id, removes itself, and sends the next request.
 * getmsgtxt parses the display text into message_result and IsRadioWithDisplay, which the final
 * listener reads.
 */
package com.company.product;

import com.Garraria.Utils;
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
import com.Belrevik.Messages.XcmpDataField;
import com.Belrevik.Messages.XcmpDisplayTextReply;
import com.Belrevik.Messages.XcmpMessage;
import com.Belrevik.Xcmp;
import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.Enums.SendStatus;
import com.Pelletro.Messages.XnlMessage;
import com.motorola.Console;

import java.nio.charset.Charset;

public class MessagesBlockState {
	public MessagesBlockState(Xcmp xcmp)
	{
		// createdCount is static, so instanceNumber is this instance's ordinal; it is only logged.
		this.createdCount++;
		this.instanceNumber = this.createdCount;
		this._xcmp = xcmp;
	}
	
	/**
	 * Clears the menu transaction ids so that ids from an earlier run cannot match new replies;
	 * txtid, finish_id, message_result and IsRadioWithDisplay keep their values from earlier runs.
	 * If there is no connected Xcmp, nothing is sent and OnGetState is never called.
	 */
	public void Request()
	{		
		idMM = 0;
		idDispTxt = 0;
		idRequestMenu = 0;
		id_go_to_main_menu = 0;
		if (this._xcmp == null || !this._xcmp.IsConnected())
		{
			return;
		}
		this._xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Exit_MenuOrList, DisplayMode.Menu, (short)1, (short)0, this.Handle_go_to_main_menu);
	}

	int instanceNumber = 0;
	static int createdCount = 0;
	/**
	 * Receives the blocked flag and the display flag. It is set to null after one call, so it must
	 * be assigned again before each Request to get a result.
	 */
	public IOnGetBlockedMessageState OnGetState;
	int idMM = 0;
	int idDispTxt = 0;
	int idRequestMenu = 0;
	Xcmp _xcmp;
	int txtid = 0;
	int id_go_to_main_menu = 0;
	/**
	 * Raw display-text bytes from the last matching DISPTXTRP reply, decoded as UTF-16 before
	 * parsing.
	 */
	private byte[] DisplayTextMessage = new byte[0];

	/**
	 * Runs once the first exit request has been sent; the reply listener is registered only here,
	 * after the transaction id is known.
	 */
	MessageSendStatusDelegate Handle_go_to_main_menu = new MessageSendStatusDelegate(){
		@Override
		public void run(XnlMessage xnlMessage, SendStatus sendStatus) {
			id_go_to_main_menu = xnlMessage.GetTransactionId();
			_xcmp.OnMessageReceived.Add(Xcmp_Reply_go_to_main_menu);
			Console.WriteLine("Handle_go_to_main_menu "+sendStatus);
		}		
	};	
	
	XcmpMessageReceived Xcmp_Reply_go_to_main_menu = new XcmpMessageReceived() {
		
		@Override
		public void run(XcmpMessage message, Object sender) {
			Console.WriteLine("Xcmp_Reply_go_to_main_menu" + String.valueOf(message.getXcmpOpcode()) + " " + (int) XcmpOpcode.NAVREP.code + " " + id_go_to_main_menu + " " + (int) message.getXnlMessage().GetTransactionId());
			// Every registered listener sees every incoming message, so both the opcode and the
			// transaction id must match before this one acts.
			if (message.getXcmpOpcode() == XcmpOpcode.NAVREP.code && id_go_to_main_menu == message.getXnlMessage().GetTransactionId())
            {
				_xcmp.OnMessageReceived.Remove(Xcmp_Reply_go_to_main_menu);
				Console.WriteLine("Xcmp_Reply_go_to_main_menu ");
                // enter the menu
                DisplayMode dm = DisplayMode.Menu;
                Console.WriteLine("DisplayMode dm = " + dm + "; "+ (int) dm.code + ";" + (int) DisplayMode.Menu.code);
                _xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Enter_MenuOrList, dm, (short)4, (short)1, Handle_NumberOfItems);
            }
		}
	};
	
	MessageSendStatusDelegate Handle_NumberOfItems = new MessageSendStatusDelegate(){
		@Override
		public void run(XnlMessage xnlMessage, SendStatus sendStatus) {
			idMM = xnlMessage.GetTransactionId();
			_xcmp.OnMessageReceived.Add(Xcmp_ReplyMM);
			Console.WriteLine("Handle_NumberOfItems "+sendStatus);
		}		
	};	
	XcmpMessageReceived Xcmp_ReplyMM = new XcmpMessageReceived() {
		
		@Override
		public void run(XcmpMessage message, Object sender) {
			Console.WriteLine("XcmpMessageReceived Xcmp_ReplyMM");
			if (message.getXcmpOpcode() == XcmpOpcode.NAVREP.code && idMM == message.getXnlMessage().GetTransactionId())
            {
				_xcmp.OnMessageReceived.Remove(Xcmp_ReplyMM);

				// query the text shown on the display
				XcmpDataField df = new XcmpDataField();
				df.setDisplayRegion(DisplayRegionDataField.Overlay_Text);
				df.setTimedDisplay(DisplayTimedDataField.Permanent);
				df.setClassDataField(ClassDataField.Menu);
				df.setCharacterEncodingType(CharacterEncodingTypeDataField.ISOLatin1);
				df.setNumberOfDisplayTextBytes((short)0);

				// Sends a Query for Region0 that carries no text bytes;
				// Handle_FisrtPageOnDisplayText then waits for the DISPTXTRP reply with its
				// transaction id.
				_xcmp.GetErgonomicOutput().SendDisplayTextRequest(DispTxtFunction.Query, DispTxtToken.Region0, df, Handle_FisrtPageOnDisplayText);
            }
		}
	};
	
	MessageSendStatusDelegate Handle_FisrtPageOnDisplayText = new MessageSendStatusDelegate(){

		@Override
		public void run(XnlMessage xnlMessage, SendStatus sendStatus) {
			Console.WriteLine("Handle_FisrtPageOnDisplayText ! " + sendStatus);
			txtid = xnlMessage.GetTransactionId();
			_xcmp.OnMessageReceived.Add(Xcmp_OnFirstPageOnDisplayTextReply);
		}
		
	};
	
	XcmpMessageReceived Xcmp_OnFirstPageOnDisplayTextReply = new XcmpMessageReceived() {
		@Override
		public void run(XcmpMessage message, Object sender) {
			Console.WriteLine("TestUDP : Xcmp_OnFirstPageOnDisplayTextReply");
			if ( message.getXcmpOpcode() == XcmpOpcode.DISPTXTRP.code )
            {
				Console.WriteLine("TestUDP : if (message.getXcmpOpcode() == (short)com.Belrevik.Enum.XcmpOpcode.DISPTXTRP.code)");
                if (txtid == message.getXnlMessage().GetTransactionId())
                {
                	Console.WriteLine("TestUDP : if (txtid == message.getXnlMessage().GetTransactionId())");
                	_xcmp.OnMessageReceived.Remove(Xcmp_OnFirstPageOnDisplayTextReply);
                	// The closing exit request is sent before the text is parsed in this same
                	// callback; Xcmp_OnFINISH later reads the message_result and
                	// IsRadioWithDisplay that getmsgtxt sets.
                	_xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Exit_MenuOrList, DisplayMode.Menu, (short)1, (short)0, Handle_FINISH);
                    XcmpDisplayTextReply data = (XcmpDisplayTextReply)message;
                    DisplayTextMessage = data.getDataField().getDisplayText();
                    getmsgtxt(new String(DisplayTextMessage,Charset.forName("UTF-16")));
                }
            }
		}		
	};
	
	String message_result = "";
	boolean IsRadioWithDisplay = true;
	
	/**
	 * Takes the piece after the first literal "3F", then its third "*"-separated field, and drops
	 * everything up to and including that field's first "M". Example: the piece "a*b*xMMessages"
	 * gives the field "xMMessages", where indexOf("M") is 1, so the result is "Messages". If the
	 * field has no "M", indexOf is -1 and the whole field is kept.
	 */
	void getmsgtxt(String str)
	{
		String cleanText = Utils.cleanTextContent(str, "*");
		try
		{
			String[] tagParts = cleanText.split("3F");//messages tag
			String[] tagFields = tagParts[1].split("\\*");//messages tag
			String msg = tagFields[2].substring(tagFields[2].indexOf("M") + 1);
			Console.WriteLine("TestUDP : is radio display true in getmsgtxt");
			message_result = msg;
			IsRadioWithDisplay = true;
		}
		catch (Exception ex)
		{
			// Too few "3F" pieces or "*" fields throw an out-of-bounds exception, and
			// message_result then keeps its earlier value, which starts out empty.
			Console.WriteLine("getmsgtxt ex : " + ex.getMessage());
			// split returns an empty array only when cleanText is nothing but repeated "0F", so this
			// path nearly always sets IsRadioWithDisplay to false.
			String[] parts = cleanText.split("0F");
			Console.WriteLine("getmsgtxt ex : " + ex.getMessage() + ";;" + parts.length);
			if (parts.length > 0)
			{
				IsRadioWithDisplay = false;
			}
		}
	}

	int finish_id = 0;
	MessageSendStatusDelegate Handle_FINISH = new MessageSendStatusDelegate(){
		@Override
		public void run(XnlMessage xnlMessage, SendStatus sendStatus) {
			finish_id = xnlMessage.GetTransactionId();
			_xcmp.OnMessageReceived.Add(Xcmp_OnFINISH);
		}		
	};
	
	XcmpMessageReceived Xcmp_OnFINISH = new XcmpMessageReceived() {
		@Override
		public void run(XcmpMessage message, Object sender) {
			// Removing all four listeners also drops any that are still registered from an earlier
			// step.
			if (message.getXcmpOpcode() == XcmpOpcode.NAVREP.code && finish_id == message.getXnlMessage().GetTransactionId())
            {
				Console.WriteLine("BLOCK MESSAGES FINISH " + instanceNumber + "/" + createdCount);
				_xcmp.OnMessageReceived.Remove(Xcmp_OnFINISH);
				_xcmp.OnMessageReceived.Remove(Xcmp_OnFirstPageOnDisplayTextReply);
				_xcmp.OnMessageReceived.Remove(Xcmp_Reply_go_to_main_menu);
				_xcmp.OnMessageReceived.Remove(Xcmp_ReplyMM);
				if (OnGetState != null)
				{
					// An empty or unparsed message_result matches none of the labels, so it is
					// reported as blocked.
					OnGetState.OnGetState(getIsBlocked(message_result), IsRadioWithDisplay);
					OnGetState = null;
				}
			}
		}		
		
	};
	
	/**
	 * Returns true unless str exactly equals one of twelve fixed labels. The comparison is
	 * case-sensitive, and a null str would throw.
	 */
	boolean getIsBlocked(String str)
	{
		//выполнить парсинг ответа. на основании ответа определить статус.
		return (!str.equals("Messages") && !str.equals("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f") && !str.equals("\u00dczen.-k") && !str.equals("Zpr\u00e1vy") && !str.equals("Mensagens") 
				&& !str.equals("\u05ea\u05d5\u05e2\u05d3\u05d5\u05d4") && !str.equals("Messaggi") && !str.equals("Nachrichten") && !str.equals("\ufede\ufe8b\ufe8e\ufeb3\ufeae\ufedf\ufe8d") 
				&& !str.equals("Mensajes") && !str.equals("Mesajlar") && !str.equals("Wiadom.")); 
	}
}
