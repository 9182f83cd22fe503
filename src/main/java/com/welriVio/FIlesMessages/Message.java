/*
 * Base type for received transfer packets. The first 12 bytes become an RTPHeader and the rest
 * becomes the payload m_data. CreateMessage picks the subclass from the header's payload type, and
 * each subclass reads its own fields from m_data in its constructor, using the shared int and
 * string readers.
 */
package com.welriVio.FIlesMessages;

import com.welriVio.RadioFileTransfer.ConvertData;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Message {
    public RTPHeader m_header;
    public InetAddress m_sender;		// IP of sending endpoint
    public byte[] m_data;

    public boolean m_needAck;

    public Message(byte[] data, InetAddress sender) {

        // Arrays.copyOf pads with zeros, so a packet shorter than 12 bytes would still yield a
        // header; CreateMessage rejects such packets before a constructor runs.
        m_header = ConvertData.GetRTPHeader(Arrays.copyOf(data,12));

        m_sender = sender;
        m_data = data.length > 12 ? Arrays.copyOfRange(data, 12, data.length) : new byte[0];
        // A needAck bit of 0 sets m_needAck to true, and 1 sets it to false.
        m_needAck = m_header.needAck == 0;
    }

    public static Message CreateMessage(byte[] data, InetAddress sender) throws UnsupportedEncodingException {
        if (data == null || data.length < 12) {
            return null;
        }
        // Bit positions 9 to 15 are where CreatePacket writes the 7-bit payload type. Null, short
        // or unknown-type packets return null, so callers must check the result.
        int type = (int)ConvertData.GetRTPHeaderValue(data,9,15);
        switch(type)
        {
            case MessageTypes.Acknowledge:
                return new AcknowledgeMessage(data,sender);
            case MessageTypes.Cancel:
                return new CancelMessage(data,sender);
            case MessageTypes.Data:
                return new DataMessage(data,sender);
            case MessageTypes.Ping:
                return new PingMessage(data,sender);
            case MessageTypes.Progress:
                return new ProgressMessage(data,sender);
            case MessageTypes.Reconnect:
                return new ReconnectMessage(data,sender);
            case MessageTypes.Report:
                return new ReportMessage(data,sender);
            case MessageTypes.StartSession:
                return new StartSessionMessage(data,sender);
            case MessageTypes.StopSession:
                return new StopMessage(data,sender);
            default:
                return null;
        }
    }

    /**
     * Reads the first four bytes as a big-endian int; for example, {0,0,1,0} gives 256. Fewer than
     * four bytes throw BufferUnderflowException.
     */
    int ReadIntByteData(byte[] array)
    {
        ByteBuffer wrapped = ByteBuffer.wrap(array);
        return wrapped.getInt();
    }

    /**
     * trim drops characters up to U+0020 at both ends, which strips zero padding as well as
     * spaces.
     */
    String ReadStringByteData(byte[] array) throws UnsupportedEncodingException {
        String fileName = new String(array,"UTF-8");
        fileName = fileName.trim();
        return fileName;
    }

}
