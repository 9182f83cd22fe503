package com.Pelletro;

import android.util.Log;

import com.Garraria.Environment;
import com.Pelletro.Delegates.ErrorDelegate;
import com.Pelletro.Delegates.MessageReceivedDelegate;
import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.Delegates.OnConnectDelegate;
import com.Pelletro.Delegates.OnDisconnectDelegate;
import com.Pelletro.Delegates.SysMapBroadcastDelegate;
import com.Pelletro.Enums.ConnectionResultCode;
import com.Pelletro.Enums.SendStatus;
import com.Pelletro.Enums.XnlConnectionType;
import com.Pelletro.Enums.XnlError;
import com.Pelletro.Enums.XnlOpcode;
import com.Pelletro.Enums.XnlState;
import com.Pelletro.Exceptions.XnlConnectionException;
import com.Pelletro.Messages.XNLUnknownMessage;
import com.Pelletro.Messages.XnlAuthKeyReply;
import com.Pelletro.Messages.XnlAuthKeyRequest;
import com.Pelletro.Messages.XnlConnectionReply;
import com.Pelletro.Messages.XnlConnectionRequest;
import com.Pelletro.Messages.XnlDataMessage;
import com.Pelletro.Messages.XnlDataMsgAck;
import com.Pelletro.Messages.XnlDeviceMasterQuery;
import com.Pelletro.Messages.XnlMasterStatusBroadcast;
import com.Pelletro.Messages.XnlMessage;
import com.Pelletro.Messages.XnlSysmapBroadcast;
import com.Tms.Constants;
import com.motorola.Console;
import com.motorola.ConverterBinaryBE;
import com.motorola.TinyEncryptionAlgorithm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Xnl implements IXnl {
	/* The xnlTransactionId is used to build a 2 byte transactionId.  The transactionBase is in the MSB, and the xnlTransactionId is in the LSB. 
	 * When sending messages to a device,  the transactionId must be unique to distinguish replies from different messages.
	 * */
	private byte _transactionId;
	private byte _transactionIdBase;

	/* The xnlFlags field is a 3bit unsigned integer (Values 0 - 7) which comprise the XnlFlags field in the XNL message.
	 * It is used to number data messages to the device starting with 1, then increment to a maximum of 7, then wrap back to 0.
	 * Value of zero means this field not used.  
	 * */
	private byte _xnlFlags;

	/* When a message is sent to a device, the message object (and the user's callback method) goes into this dictionary keyed by the transactionId.
	 * If no errors occur, the message will be processed when the reply message is received, and the message and user's callback will be dispatched from this dictionary
	 * If communication fails, then the messages in this dictionary will be discarded, and the user's callback will be executed with the status of communication failure.
	 * */
	private Map<Short, XnlMessage> _sentMessages = new ConcurrentHashMap<Short, XnlMessage>();

	/* Overall state of the XNL Module.  This determines the connection handling 
	 * and the overall processing of incoming message packets.
	 * */
	private volatile XnlState _state = XnlState.WaitConnect;

	/* The destination address for all messages that go to the master.  This value comes from the Master Status Broadcast message.
	 * */
	private short _master = 0;

	/* The assigned xnl address assigned to the radio.  This value comes from the Connection Reply message.
	 * */
	private short _xnlAddress = 0;

	private byte[] _encryptedSeed = new byte[2];

	/* The transport layer of the module.
	 * */
	private IXnlDevice _device;

	public ErrorDelegate OnError = null;

	public OnConnectDelegate OnConnect;
	public OnDisconnectDelegate OnDisconnect;
	public MessageReceivedDelegate OnMessageReceived;
	public SysMapBroadcastDelegate OnSysMapReceived;
	boolean isRunned = false;
	private Thread _messageThread;
			private Thread _cleanupThread;
			MessageSendStatusDelegate Handle_MessageSendStatus = new MessageSendStatusDelegate() {
				@Override
				public void run(XnlMessage message, SendStatus status) {
					if (status == SendStatus.Failed) {
						RaiseError(XnlError.NoReply);
					}
				}
			};
			@Override
	public boolean Connected() { return _state == XnlState.Connected; }
	@Override
	public XnlConnectionType ConnectionType() { return _device.ConnectionType(); }
	public Xnl(IXnlDevice device)
	{   
		if ( device == null){
			throw new IllegalArgumentException();
		}
		_device = device;
		Init();
	}

	public Xnl(String ip, int port, String authKey, String delta)
	{
		if (ip.isEmpty() || authKey.isEmpty() || delta.isEmpty()){
			throw new IllegalArgumentException();
		}
		_device = new XnlTcpDevice(ip, port, authKey, delta);
		Init();
	}

	public Xnl(String ip, String authKey, String delta)
	{
		this(ip, Constants.C_PORT_MOTOTRBO_XNL, authKey, delta);
	}
	@Override
	public void setOnError(ErrorDelegate delegate)
	{
		this.OnError = delegate;
	}

	
	public void setOnConnect(OnConnectDelegate delegate)
	{
		this.OnConnect = delegate;
	}

	public void setOnDisconnect(OnDisconnectDelegate delegate)
	{
		this.OnDisconnect = delegate;
	}

	public void setOnSysMapReceived(SysMapBroadcastDelegate delegate)
	{
		this.OnSysMapReceived = delegate;
	}

	public void setOnMessageReceived(MessageReceivedDelegate delegate)
	{
		this.OnMessageReceived = delegate;
	}

	public void Connect() {
		try {
			Console.WriteLine("XNL start Connect");
			_device.Connect();
			isRunned = true;
			_state = XnlState.DiscoverMaster;
			_messageThread = new Thread(new Runnable(){

				@Override
				public void run() {
					MessageReaderThread();
				}});
			_messageThread.setName("Message Reader");
			_messageThread.start();
			_cleanupThread = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						CleanupThread();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}});
			_cleanupThread.setName("Cleanup");
			_cleanupThread.start();
			Console.WriteLine("XNL Connected");
		} catch (XnlConnectionException e) {
			Console.WriteLine("1XNL ->XnlConnectionException ");

			
				try {
					throw( e );
				} catch (XnlConnectionException e1) {
					e1.printStackTrace();
					Log.d("XNL", e.getMessage());
					RaiseError( XnlError.ConnectionFailure );
					
				}
			
		} catch (Exception e) {
			Console.WriteLine("2XNL ->XnlConnectionException "+e.getMessage());
			try {
				throw(new XnlConnectionException("Connection failed", e));
			} catch (XnlConnectionException e1) {
				e1.printStackTrace();
			}
			
		}
	}

	

	public void Disconnect(boolean keepConnected)
	{		
		Console.WriteLine("RadioContants XNL DISCONNECT!!!!!1111");
		isRunned = false;
		if (!keepConnected)
		{
			_state = XnlState.WaitConnect;

			if (_device != null)
				_device.Disconnect();
		}
	}

	public void RemoveMsgWithCAllback(MessageSendStatusDelegate delegate){
		short key= -1;
		for (Map.Entry<Short, XnlMessage> msg: this._sentMessages.entrySet()){
			if (msg.getValue().GetCallback()==delegate){
				key = msg.getKey().shortValue();
				break;
			}
		}
		if (key!=-1){
			this._sentMessages.remove(key);
		}
		
	}
	public synchronized void Send(XnlMessage message, MessageSendStatusDelegate callback)
	{
		message.SetSourceAddr(_xnlAddress);                         //Make sure the source address in the message is set to the radio's assigned xnl address
		if ( message.GetDestinationAddr()==0 ) message.SetDestinationAddr(_master);  //If message does not have a destination address then assume master
		if ( message.GetTransactionId()==0   
				&& !_sentMessages.containsKey(message.GetTransactionId())  
				&& _state== XnlState.Connected  
				&& (!(message instanceof XnlDataMsgAck )) 
				&& (!(message instanceof  XnlDeviceMasterQuery))){   
		message.SetTransactionId(NextTransactionId());          //Set the transaction id in the header of the message

		//If the message is a data message and it has not yet been assigned XNL flags, then assign it
		if ((message instanceof  XnlDataMessage) && message.GetXnlFlag()==0) message.SetXnlFlag(NextXnlFlags());
		}

		byte[] bytes = new byte[0];
		try {
			bytes = message.GetDataForSend();
		} catch (IOException e) {
			e.printStackTrace();
			
		} 
		/* Put messages into the _sentMessages dictionary for retry and processing when reply comes in. It does not
		 * make sense to wait for acks messages, or device master query messages, so these are not placed in sent messages dictionary.    
		 * */
				if (!_sentMessages.containsKey(message.GetTransactionId())  
						&& !(message instanceof  XnlDataMsgAck)   
						&& !(message instanceof  XnlDeviceMasterQuery)) {    
		message.SetSentCount(1);
		message.SetCallback(callback);
		_sentMessages.put(message.GetTransactionId(), message);
		} 
		Console.WriteLine("XNL SEND MESSAGE : "+message.getClass() + "; transaction : " + message.GetTransactionId());
		try {
		if (_device.ConnectionType() == XnlConnectionType.Tcp) {
			_device.Write(bytes, 0, bytes.length);
		} else {
			_device.Write(bytes, 2, bytes.length - 2);
		}     //Write data to the transport layer.
		} catch (IOException e) {
			e.printStackTrace();
			RemoveSentMessage(message.GetTransactionId(), SendStatus.Failed);    //The write failed: the message's callback learns it now.
			return;
		}
		message.SetTimeTickSent(Environment.TickCount());
	}

	public void Join() {
		
		try {
			_messageThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			
		}
	}

	public void Join(int timeout) {
		try {
			_messageThread.join(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
			
		}
	}

	/* XNL Class Private Methods
	 * ---------------------------------------------------------------------------------------------------------------
	 * */

	/// <summary>
	/// Called from constructor to initialize the XNL object
	/// </summary>
	private void Init()
	{
		_state = XnlState.WaitConnect;
	}

	/// <summary> 
	/// This thread method reads the messages off of the transport layer and processes them.
	/// </summary>
	/// 

	private void MessageReaderThread() 
	{
		try
		{
			while (isRunned)
			{
				if (_state == XnlState.DiscoverMaster)
				{
					if (_device.ConnectionType() != XnlConnectionType.Tcp)
					{
						SendDeviceMasterQuery();
					}
				}

				XnlMessage message = ReadXnlMessage();	//Read a message from the transport layer. This blocks until a message is delivered.
				if (isRunned)
					ProcessMessage(message);
				else
					Disconnect(false);
			}
		}

		catch(Exception ex)
		{
			if (_state != XnlState.WaitConnect){
				Console.WriteLine("MessageReaderThread > ex "+ex.getMessage());
				ex.printStackTrace();
				if (OnError != null)
				{
					OnError.run(XnlError.ConnectionFailure);
				}
				Disconnect(false);
			}
		}
	}

	/// <summary> 
	/// This thread method takes care of retries for unacknowledged XNL messages.
	/// </summary>

	private void CleanupThread() throws IOException
	{
		while (_state != XnlState.WaitConnect && isRunned)
		{
			try
			{
				List<Short> toRemove = new ArrayList<Short>();
				List<Short> toDrop = new ArrayList<Short>();
				for (short transactionId : _sentMessages.keySet()) {
					if ( _sentMessages.get(transactionId) == null)
					{
						break;
					}
					XnlMessage message = _sentMessages.get(transactionId);
					if ( message ==null)
					{
						toDrop.add(transactionId);
						break;
					}

					if (message.GetSentCount() == 5)
					{
						toRemove.add(message.GetTransactionId());
						break;
					}

					
					if (message.GetTimeTickSent() != 0 && Environment.TickCount() - message.GetTimeTickSent() > 500)
						Send(message, message.GetCallback());   //Resend messages not acknowledged within 500 ms, keeping the original callback.
					
				}
				for (int i = 0; i < toRemove.size(); i++) {
					RemoveSentMessage(toRemove.get(i), SendStatus.Failed);				
				}
				for (int i = 0; i < toDrop.size(); i++) {
					_sentMessages.remove(toDrop.get(i));
				}
			}
			catch(Exception ex){  }
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/// <summary> 
	/// This method dispatches incoming messages to the specific handler for that message type. 
	/// </summary>

	private void ProcessMessage(XnlMessage message)
	{
		if (message instanceof  XnlDataMsgAck )   
		{
			RemoveSentMessage(message.GetTransactionId(), SendStatus.Success);

		}
		else if (message instanceof  XnlDataMessage )   
		{
			//Respond to a data message with an ack. 
			XnlDataMsgAck reply = new XnlDataMsgAck();
			reply.SetTransactionId ( message.GetTransactionId() );
			reply.SetXnlFlag ( message.GetXnlFlag() );
			reply.SetDestinationAddr ( message.GetSourceAddr() );
			Send(reply, null);    //Send the ack.

			// notify the message listener
			if (this.OnMessageReceived != null)
				this.OnMessageReceived.run(message);
		}
		else if (message instanceof  XnlAuthKeyReply )   
		{
			RemoveSentMessage(message.GetTransactionId(), SendStatus.Success);    //Remove the MsgDeviceAuthKeyRequest 

			XnlAuthKeyReply reply = (XnlAuthKeyReply)message;
			_xnlAddress = reply.GetTemporaryXnlAddress();    //Get the transient address to be used until the xnl module is connected to the transport

			//Generate a response key and send the xnl connection request.
			XnlConnectionRequest req = new XnlConnectionRequest();

			byte[] seedConnReq = Arrays.copyOfRange(reply.GetAuthenticationSeed(), 0, 8);

			req.SetAuthenticationKey(seedConnReq);
			TinyEncryptionAlgorithm.encrypt(req.GetAuthenticationKey());

			SendConnectionRequest(reply.GetAuthenticationSeed()); 
		}
		else if (message instanceof  XnlConnectionReply )
		{
			RemoveSentMessage(message.GetTransactionId(), SendStatus.Success);    //Remove the MsgDeviceConnRequest from the sent messages table

			XnlConnectionReply reply = (XnlConnectionReply)message;
			if (reply.GetResultCode() == ConnectionResultCode.Failure.code)
			{
				RaiseError(XnlError.ConnectionFailure);
				return;
			}

			//Make a copy of the encrypted seed, and then decrypt the seed in place
			byte[] encryptedReplyKey = reply.GetEncryptedSeed().clone();
			TinyEncryptionAlgorithm.decrypt(reply.GetEncryptedSeed());

			_xnlAddress = reply.GetAssignedXnlAddress();     //Take the assigned address and transaction id base from the master.
			_transactionIdBase = reply.GetTransactionIdBase();

			_state = XnlState.Connected;
			if ( this.OnConnect != null ){
				this.OnConnect.run();
			}

			Console.WriteLine("XNL CONNECTED");
		}
		else if (message instanceof  XnlMasterStatusBroadcast )
		{
			//When the master device status broadcast is received, start the authentication
			if (_state != XnlState.Connecting && _state != XnlState.Connected)
			{
				_master = ((XnlMasterStatusBroadcast)message).GetSourceAddr();
				SendAuthKeyRequest();
				_state = XnlState.Connecting;
			}
		}
		else if (message instanceof  XnlSysmapBroadcast)
		{
			if (OnSysMapReceived != null)
			{
				XnlSysmapBroadcast booradcastMsg = (XnlSysmapBroadcast)message;
				OnSysMapReceived.run(booradcastMsg.GetSysmapArray());
			}
		}
	}

	private void RemoveSentMessage(short transactionId, SendStatus status) {
		if ( _sentMessages.get(transactionId) != null )
		{
			XnlMessage message = _sentMessages.get(transactionId);

			_sentMessages.remove(transactionId);

			if (message != null && message.GetCallback() != null)
			{
				message.GetCallback().run(message, status);
			}
		}
	}
	
	XnlMessage ReadXnlMessage() throws IOException
	{
		byte[] buffer = _device.Read();
				short opcode = ConverterBinaryBE.ReadInt16(buffer, 2);
		
		if (opcode == XnlOpcode.XnlDataMsg.code)
		{
			return new XnlDataMessage(buffer) ;                                               //Construct the messages based on the opcode
		}
		else if (opcode == XnlOpcode.XnlDataMsgAck.code)
		{
			return new XnlDataMsgAck(buffer);
		}
		else if (opcode == XnlOpcode.XnlDeviceAuthKeyReply.code)
		{
			return new XnlAuthKeyReply(buffer);
		}
		else if (opcode == XnlOpcode.XnlDeviceConnReply.code)
		{
			return new XnlConnectionReply(buffer);
		}
		else if (opcode == XnlOpcode.XnlDeviceSysmapBrdcst.code)
		{
			return new XnlSysmapBroadcast(buffer);
		}
		else if (opcode == XnlOpcode.XnlMasterStatusBroadcast.code)
		{
			return new XnlMasterStatusBroadcast(buffer);
		}
		else
		{
			return new XNLUnknownMessage(buffer);
		}
	}

	/// <summary> 
	/// Send the connection request.
	/// 
	/// The authentication key is the first 8 bytes of the seed,
	/// encrypted with the TEA algorithm.
	/// </summary>

	private void SendConnectionRequest(byte[] seed)
	{
		XnlConnectionRequest req = new XnlConnectionRequest(_device.GetDeviceType(), _device.GetAuthenticationIndex());

		//Take the 8 byte seed to be used with the TEA algorithm
		byte[] seedConnReq = Arrays.copyOfRange(seed, 0, 8);

		TinyEncryptionAlgorithm.encrypt(seedConnReq);
		req.SetAuthenticationKey(seedConnReq);

		//Send it.
		Send(req, Handle_MessageSendStatus);
	}

	/// <summary> 
	/// Send the MsgDeviceAuthKeyRequest to receive the temporary XNL address.
	/// </summary>

	private void SendAuthKeyRequest()
	{
		XnlMessage message = new XnlAuthKeyRequest();
		message.SetDestinationAddr(_master);
		Send(message, Handle_MessageSendStatus);
	}
	private void SendDeviceMasterQuery()
	{
		Send(new XnlDeviceMasterQuery(), null);
	}
	
	private void RaiseError(XnlError e) 
	{
		if (OnError != null) {
			OnError.run(e);
		}
	}
	/* Utilties Methods
	 * ---------------------------------------------------------------------------------------------------------------
	 * */
	private short NextTransactionId()
	{
		if (_transactionId < 255)
		{
			_transactionId++;
		}
		else
		{
			_transactionId = 0;
		}

		short value = (short)(_transactionIdBase << 8);
		value |= (short)(_transactionId & 0xff);
		return value;
	}

	private byte NextXnlFlags()
	{
		if (_xnlFlags < 7)
		{
			_xnlFlags++;
		}
		else
			_xnlFlags = 0;

		return _xnlFlags;
	}
}
