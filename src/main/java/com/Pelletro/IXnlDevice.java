/*
 * Declares the transport beneath Xnl. The device supplies the type and authentication index used
 * in the connection request, opens and closes the link, and moves raw bytes, where Read() returns
 * one whole frame that includes its length header.
 */
package com.Pelletro;

import com.Pelletro.Enums.XnlConnectionType;
import com.Pelletro.Exceptions.XnlConnectionException;

import java.io.IOException;

public interface IXnlDevice {
	public byte GetDeviceType();
	public void SetDeviceType(byte value);
	public byte GetAuthenticationIndex();
	public void SetAuthenticationIndex(byte value);
	public XnlConnectionType ConnectionType();
	public String AuthenticationKey();
	public String Delta();

	public void Connect() throws Exception, XnlConnectionException;
	public void Disconnect();
	public byte[] Read(int size) throws IOException;
	public void Read(byte[] bytes, int offset, int length) throws IOException;
	public void Write(byte[] bytes, int offset, int length) throws IOException;
	public void Write(byte[] bytes) throws IOException;
	public byte[] Read() throws IOException;
}
