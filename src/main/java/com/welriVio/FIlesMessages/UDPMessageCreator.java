/*
 * Builds outgoing transfer packets as byte arrays. CreateRTPHeader fills an RTPHeader,
 * CreatePacket packs it into 12 header bytes, and the Make methods append a small payload: a
 * success byte plus a sequence number, a success byte alone, or a progress int. The session
 * variant of MakeSimpleAckMessage reads and extends the sequence list of the task registered under
 * the ssrc in TaskInfoContainer, so every such call for a known task changes that task's state.
 */
package com.welriVio.FIlesMessages;

import android.util.Log;

import com.welriVio.RadioFileTransfer.ConvertData;
import com.welriVio.RadioFileTransfer.TaskInfoContainer;
import com.welriVio.SIPMessage.SIPRTPHeader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UDPMessageCreator  {

    /**
     * Joins IntToBinary bit arrays in wire order: version 2 bits, padding 1, needAck 1, csrc count
     * 4, marker 1, payload type 7, sequence number 16, timestamp 32 and ssrc 32. That is 96 bits,
     * which ToByteArray turns into the 12 header bytes the Make methods size their buffers for.
     * needAck sits in the bit where standard RTP places the extension flag.
     */
    public static byte[] CreatePacket(RTPHeader header) {
        byte[] byteHeader = ConvertData.ToByteArray(concat(
                concat(
                        concat(
                                concat(
                                        concat(
                                                concat(
                                                        concat(
                                                                concat(
                                                                        ConvertData.IntToBinary((int) header.version, 2),
                                                                        ConvertData.IntToBinary((int) header.padding, 1)),
                                                                ConvertData.IntToBinary((int) header.needAck, 1)),
                                                        ConvertData.IntToBinary((int) header.csrcCount, 4)),
                                                ConvertData.IntToBinary((int) header.marker, 1)),
                                        ConvertData.IntToBinary((int) header.payloadType, 7)),
                                ConvertData.IntToBinary(header.sequenceNum, 16)),
                        ConvertData.IntToBinary((int) header.timestamp, 32)),
                ConvertData.IntToBinary((int) header.ssrcId, 32)));
        return byteHeader;
    }

    /**
     * Uses the same bit layout as CreatePacket, with the extension flag in the needAck position.
     */
    public static byte[] CreateSIPHeader(SIPRTPHeader header) {
        byte[] byteHeader = ConvertData.ToByteArray(concat(
                concat(
                        concat(
                                concat(
                                        concat(
                                                concat(
                                                        concat(
                                                                concat(
                                                                        ConvertData.IntToBinary((int) header.version, 2),
                                                                        ConvertData.IntToBinary((int) header.padding, 1)),
                                                                ConvertData.IntToBinary((int) header.hasHeaderExtension, 1)),
                                                        ConvertData.IntToBinary((int) header.csrcCount, 4)),
                                                ConvertData.IntToBinary((int) header.marker, 1)),
                                        ConvertData.IntToBinary((int) header.payloadType, 7)),
                                ConvertData.IntToBinary(header.sequenceNum, 16)),
                        ConvertData.IntToBinary((int) header.timestamp, 32)),
                ConvertData.IntToBinary((int) header.ssrcId, 32)));
        return byteHeader;
    }

    /**
     * Version, padding and csrc count keep the RTPHeader defaults 2, 0 and 0, and the offset is
     * stored in the timestamp field.
     */
    public static RTPHeader CreateRTPHeader(long needAck, long marker, long payloadType, int seqNumber, long offset, long ssrc) {
        RTPHeader header = new RTPHeader();
        header.needAck = needAck;
        header.marker = marker;
        header.payloadType = payloadType;
        header.sequenceNum = seqNumber;
        header.timestamp = offset;
        header.ssrcId = ssrc;
        return header;
    }

    /**
     * Returns a new array holding first followed by second; neither input array is changed.
     */
    private static int[] concat(int[] first, int[] second) {
        int[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Layout: a 12-byte header with needAck 0, marker 1, type Acknowledge and the fixed sequence
     * number 2. Then come the success byte and seqNumber as a 4-byte big-endian int, 17 bytes in
     * all.
     */
    public static byte[] MakeSimpleAckMessage(boolean success, int ssrc,int seqNumber)
    {
        byte[] header = CreatePacket(UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.Acknowledge, 2, 0, ssrc));
        byte[] number = ByteBuffer.allocate(4).putInt(seqNumber).array();
        ByteBuffer buf = ByteBuffer.allocate(17);
        buf.put(header);
        byte success_byte = success ? (byte)0x01:(byte)0x00;
        buf.put(success_byte);
        buf.put(number);
        Log.d("TestUDP",Arrays.toString(buf.array()));
        return buf.array();
    }

    public static byte[] MakeSimpleAckMessage(boolean success, int ssrc,boolean newSession)
    {
       // If no task is registered under ssrc, the result is the one-byte array {0} rather than a
       // packet.
       if(!TaskInfoContainer.containsID(ssrc)) return new byte[]{0};

        byte[] header;
        // An acknowledgement for a new session uses the fixed sequence number 800 and leaves the
        // task's list untouched.
        if(newSession)
        {
            header = CreatePacket(UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.Acknowledge, 800, 0, ssrc));
        }
        else
        {
            // Otherwise the sequence number is the list size plus one, and that number is then
            // appended. A list with two entries therefore sends 3 and then, on the next call, 4.
            header = CreatePacket(UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.Acknowledge,
                    TaskInfoContainer.GetTaskByID(ssrc).systemSequenceNumbers.size()+1, 0, ssrc));
            TaskInfoContainer.GetTaskByID(ssrc).systemSequenceNumbers.add(
                    TaskInfoContainer.GetTaskByID(ssrc).systemSequenceNumbers.size()+1
            );
        }

        // 12 header bytes plus the single success byte.
        ByteBuffer buf = ByteBuffer.allocate(13);
        buf.put(header);
        byte success_byte = success ? (byte)0x01:(byte)0x00;
        buf.put(success_byte);
        Log.d("TestUDP",Arrays.toString(buf.array()));
        return buf.array();
    }

    /**
     * The header carries the caller's sequence number and type Progress, followed by progress as a
     * 4-byte big-endian int, 16 bytes in all. For example, progress 50 ends in 0,0,0,50.
     */
    public static byte[] MakeProgressMessage(int progress, int ssrc,int sequenceNumber)
    {
        byte[] header = CreatePacket(UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.Progress, sequenceNumber, 0, ssrc));
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.putInt(progress);
        ByteBuffer buff2 = ByteBuffer.allocate(16);
        buff2.put(header);
        buff2.put(buff.array());
        Log.d("TestUDP",Arrays.toString(buff2.array()));
        return buff2.array();
    }
}
