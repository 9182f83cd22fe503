/*
 * Carries XNL frames over a TCP socket. Connect drops any earlier socket, opens a new one and
 * wraps its streams. Read() then returns one frame at a time by reading a 2-byte big-endian length
 * and then that many bytes. Xnl writes whole frames, header included, through Write(byte[], int,
 * int). Disconnect closes the socket and the data input wrapper.
 */
package com.Pelletro;

import com.Garraria.Utils;
import com.Pelletro.Enums.XnlConnectionType;
import com.Pelletro.Exceptions.XnlConnectionException;
import com.Tms.Constants;
import com.motorola.Console;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class XnlTcpDevice implements IXnlDevice {
	private String _ip;
	private int _port;
	private String _authKey;
	private String _delta;
	byte DeviceType = 0;

	byte AuthenticationIndex = 0;

	XnlConnectionType ConnectionType = XnlConnectionType.Tcp;

	private InputStream _input_stream;
	private OutputStream _output_stream;
	private Socket _client;
	private DataInputStream mDataInputStream;
	private DataOutputStream mDataOutputStream;

	public XnlTcpDevice(String ip, String authKey, String delta)
	{
		this(ip, Constants.C_PORT_MOTOTRBO_XNL, authKey, delta);
	}
	public XnlTcpDevice(String ip, int port, String authKey, String delta)
	{
		if (ip.isEmpty()){
			throw new IllegalArgumentException();
		}
		// Xnl's connection request carries these defaults, and the setters can change them before
		// connecting.
		AuthenticationIndex = 1;
		DeviceType = 10;

		_ip = ip;
		_port = port;
		_authKey = authKey;
		_delta = delta;
		
	}

	@Override
	public byte GetDeviceType() { return DeviceType; }
	@Override
	public void SetDeviceType(byte value) { 	DeviceType = value; 	}
	@Override
	public byte GetAuthenticationIndex() { return AuthenticationIndex; }
	@Override
	public void SetAuthenticationIndex(byte value) {	AuthenticationIndex = value; 	}
	@Override
	public XnlConnectionType ConnectionType() {	return ConnectionType; 	}
	@Override
	public String AuthenticationKey() {return _authKey;	}
	@Override
	public String Delta(){	return _delta;	}

	@Override 
	public void Connect() throws Exception, XnlConnectionException{
		// Closing first lets Connect be called again without leaving an earlier socket open. On
		// first use _client is null, so nothing is closed.
		Disconnect();

		try{
			InetSocketAddress serveraddr = new InetSocketAddress(_ip, _port);
			_client = new Socket();
			// The timeout is in milliseconds, so the connect gives up after 5 s with no answer.
			_client.connect(serveraddr,5000);
			_input_stream = _client.getInputStream();
			_output_stream = _client.getOutputStream();
			InitInputs();
		} catch (Exception e) {
			Console.WriteLine("DEVICE CONNECT EX : "+ _ip + " : " + _port+"; error: "+ e.getMessage());
			// Every failure, such as an unresolved host or a timeout, surfaces as
			// XnlConnectionException, which Xnl.Connect turns into a ConnectionFailure error.
			throw new XnlConnectionException();
		}
		
	}

	@Override
	public void Disconnect() {		
		if (_client != null) {
			try {
				_client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_client = null;
		}
		
		try {
		if (mDataInputStream!=null){
				
			mDataInputStream.close();
		}} catch (Exception e) { e.printStackTrace();  }


	}

	@Override
	public byte[] Read(int size) throws IOException {
		byte[] buffer = new byte[size];
		Read(buffer, 0, size);
		return buffer;
	}

	@Override
	public void Read(byte[] buf, int offset, int size) throws IOException {
		// This loops because InputStream.read can return fewer bytes than asked. For example, size
		// 10 answered by reads of 4 and 6 finishes after two passes. A -1 result becomes
		// EOFException.
		for (int cnt = offset; cnt < (offset + size);) {
			int readAmount;	
			try {
				readAmount = _input_stream.read(buf, cnt, (offset + size) - cnt);
				if (readAmount < 0)
					throw new EOFException();
				cnt += readAmount;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			

		}
	}


	@Override
	public void Write(byte[] buf, int offset, int size) throws IOException {
		Console.WriteLine(this + " Write --> ["+(Utils.ConvertBytesToString(buf))+"]");
		try {
			_output_stream.write(buf, offset, size);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	@Override
	public byte[] Read() throws IOException {

		try {
			// The length is unsigned and counts the bytes after the header. The header is written
			// back into buffer[0..1] so that Xnl finds the opcode at offset 2. For example, a
			// header of 0x000C gives a 14-byte buffer.
			int size = mDataInputStream.readUnsignedShort();
			byte[] buffer = new byte[size + 2];
			buffer[0] = (byte) ((size >> 0x8) & 0xff);
			buffer[1] = (byte) (size & 0xff);

			mDataInputStream.readFully(buffer, 2, size);
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	@Override
	public void Write(byte[] buffer) throws IOException {

		try {
			mDataOutputStream.write(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	void InitInputs() {
		try {
			mDataInputStream = new DataInputStream(_client.getInputStream());
			mDataOutputStream = new DataOutputStream(_client.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			
		}
	}

}
