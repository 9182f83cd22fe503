/*
 * Declares the contract for an XNL session: a connection state, event handlers registered through
 * setters, connect and disconnect, sending a message with a per-message send-status callback, and
 * joining the reader thread.
 */
package com.Pelletro;

import com.Pelletro.Delegates.ErrorDelegate;
import com.Pelletro.Delegates.MessageReceivedDelegate;
import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.Delegates.OnConnectDelegate;
import com.Pelletro.Delegates.OnDisconnectDelegate;
import com.Pelletro.Delegates.SysMapBroadcastDelegate;
import com.Pelletro.Enums.XnlConnectionType;
import com.Pelletro.Messages.XnlMessage;

public interface IXnl {
	boolean Connected();
	XnlConnectionType ConnectionType();
	/**
	 * Interface fields are implicitly static and final, so these stay null, and implementations
	 * receive their handlers through the setters below.
	 */
	OnConnectDelegate OnConnect = null;
	OnDisconnectDelegate OnDisconnect = null;
	ErrorDelegate OnError = null;
	MessageReceivedDelegate OnMessageReceived = null;
	SysMapBroadcastDelegate OnSysMapReceived = null;

	void setOnError(ErrorDelegate delegate);
	void setOnConnect(OnConnectDelegate delegate);
	void setOnDisconnect(OnDisconnectDelegate delegate);
	void setOnSysMapReceived(SysMapBroadcastDelegate delegate);
	void setOnMessageReceived(MessageReceivedDelegate delegate);

	void Connect();
	void Disconnect(boolean keepConnected);
	void RemoveMsgWithCAllback(MessageSendStatusDelegate messageSendStatusDelegate);
	void Send(XnlMessage message, MessageSendStatusDelegate callback);
	void Join();
	/**
	 * In Xnl this waits on the message reader thread, with the timeout in milliseconds.
	 */
	void Join(int timeout);
	
}
