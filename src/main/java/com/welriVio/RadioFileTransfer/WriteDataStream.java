/*
 * Receives a file in chunks and writes each one at its byte offset into a file in the public
 * Downloads folder, tracking which chunk offsets are still missing and reporting progress as it
 * goes. The constructor lists every expected chunk offset and StartWritingData opens the target
 * file. Each WriteData call then stores one chunk, removes its offset and pushes a progress update
 * to the delegate, the Unity broadcast and the task's log entry. When the last offset is removed,
 * CloseStream checks the file length and publishes the finished path; StopReceiving abandons the
 * transfer and deletes the partial file.
 */
package com.welriVio.RadioFileTransfer;

import android.os.Environment;
import android.util.Log;

import com.company.product.BluetoothUnityPlayerActivity;
import com.company.product.Broadcaster;
import com.welriVio.FIlesMessages.UDPMessageCreator;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.UpdateCurrentProgress;
import com.welriVio.SIPMessage.DataSessionController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WriteDataStream
{
    private FileOutputStream stream;
    private String m_fileName;
    private long m_fileLength;
    /**
     * Start offsets of the chunks not yet written. The constructor fills it and WriteData empties
     * it, and the call that leaves it empty triggers CloseStream.
     */
    List<Integer> offsets = new ArrayList<>();
    private File file;
    private int taskID;
    private int radioID;
    /**
     * Taken from FileTransferService when the object is built; WriteData hands it each new
     * progress percentage.
     */
    private UpdateCurrentProgress delegate = FileTransferService.receiveNotifications;
    /**
     * Sum of the lengths of all chunks written so far, used for the percentage and the progress
     * packets. It is reset to zero on close or stop.
     */
    private int currentBytesReceived;
    private FileChannel fileChannel;
    private InetAddress address;

    /**
     * Cleared by CloseStream. While false, WriteData rejects chunks and the progress thread's loop
     * ends.
     */
    boolean receiving = true;

    /**
     * Monitor that the progress thread uses for its timed pauses.
     */
    private final Object _waiter = new Object();

    WriteDataStream(String fileName, long fileLength, int messageID, byte[] adressArray, int lengthOfPacket)
    {
        m_fileName = fileName;
        m_fileLength = fileLength;
        taskID = messageID;
        radioID = FileTransferService.getIdByAddress(adressArray);
        try
        {
            // getByAddress throws only when the array length is neither 4 nor 16, and in that case
            // address stays null.
            address = InetAddress.getByAddress(adressArray);
        } catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        Log.d("TestUDP", "radioID in writeData stream is " + radioID + " " + lengthOfPacket + " " + fileName + " " + messageID);
        // One offset per packet-sized chunk: fileLength 2500 with lengthOfPacket 1000 gives 0,
        // 1000 and 2000, and the last chunk is 500 bytes.
        for (int i = 0; i < m_fileLength; i += lengthOfPacket)
        {
            offsets.add(i);
        }
        Log.d("TestUDP", offsets.toString());
    }

    /**
     * The percentage is whole-number division of bytes received times 100 by the file length: 1500
     * of 2500 bytes gives 150000 / 2500 = 60. It goes to the Unity side as JSON when that app has
     * focus, into the task's status text, and back to the caller. Before the file is opened, the
     * broadcast and the return value use 0.
     */
    private int UpdateCurrentProgress()
    {
        //TODO: posible division by zero fix
        if (FileTransferService.isUnityAppFocus)
        {
            JSONObject jsonObj = new JSONObject();
            try
            {
                jsonObj.put("id", taskID);
                jsonObj.put("senderRadioID", radioID);
                if (stream != null && file != null)
                    jsonObj.put("progress", Math.round((currentBytesReceived * 100L) / (m_fileLength)));
                else
                    jsonObj.put("progress", 0);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            Broadcaster.SendBroadcastCommand(
                    FileTransferService.mContext.getApplicationContext(),
                    "SendUnityMessage",
                    jsonObj.toString(),
                    BluetoothUnityPlayerActivity.UpdateReceiveChatMessage
            );
        }

        // The task lookup can come back empty; then only the broadcast and the return value are
        // produced.
        TaskInfoContainer tempTask = TaskInfoContainer.GetTaskByID(taskID);
        if (tempTask != null)
        {
            tempTask.jsonData.fileStatus = "Receiving..." + Math.round((currentBytesReceived * 100L) / (m_fileLength)) + "%";
            tempTask.jsonData.isInProcess = true;
            tempTask.jsonData.m_date = System.currentTimeMillis();
            FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(tempTask.m_id), tempTask.jsonData);
        }

        if (stream != null && file != null)
            return Math.round((currentBytesReceived * 100L) / (m_fileLength));
        return 0;
    }


    /**
     * Must succeed before any WriteData call, because WriteData refuses chunks while the stream is
     * null.
     */
    boolean StartWritingData()
    {
        Log.d("TestUDP", "creating file output stream");
        try
        {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File target = new File(downloadsDir + File.separator + m_fileName);
            // Canonical paths resolve '..' and links. A name such as '../x' that lands outside
            // Downloads is therefore refused and nothing is opened.
            if (!target.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator))
            {
                Log.d("TestUDP", "File name resolves outside downloads folder: " + m_fileName);
                return false;
            }
            file = target;
            // With append set to false, any existing file of the same name is truncated. The
            // channel shares the stream's file position, which WriteData moves for each chunk.
            stream = new FileOutputStream(file, false);
            fileChannel = stream.getChannel();
        } catch (Exception e)
        {
            Log.d("TestUDP", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Background loop: it pauses up to 4 s, then, if any bytes have arrived and the radio link and
     * socket are up, sends the byte count to the sender on UDP port 4004 and pauses up to 6 s
     * more. It repeats until receiving turns false.
     */
    private void SendCurrentProgressToSender()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                synchronized (_waiter)
                {
                    while (receiving)
                    {
                        try
                        {
                            _waiter.wait(4000);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        if (currentBytesReceived > 0)
                        {
                            if (!FileTransferService.radioDisconected && FileTransferService.server.mDatagramSocket != null)
                            {
                                byte[] progressMessage = UDPMessageCreator.MakeProgressMessage(currentBytesReceived, taskID, 0);
                                DatagramPacket sendPacket = new DatagramPacket(progressMessage, progressMessage.length, address, 4004);
                                FileTransferService.server.Send(sendPacket);
                                try
                                {
                                    _waiter.wait(6000);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }.start();
    }

    boolean WriteData(byte[] value, int offset)
    {
        // Chunks that arrive after close or stop, or before StartWritingData, are rejected.
        if (!receiving || stream == null) return false;
        try
        {
            // Moving the channel position also moves the stream's position, so chunks can arrive
            // in any order and still land at their own offsets.
            fileChannel.position(offset);
            if (stream != null) stream.write(value, 0, value.length);
            currentBytesReceived += value.length;
            // Removes every entry equal to this offset. An offset that is not in the list removes
            // nothing, so the list shrinks only when an expected chunk arrives.
            for (Iterator<Integer> iterator = offsets.iterator(); iterator.hasNext(); )
            {
                Integer s = iterator.next();
                if (s.equals(offset)) iterator.remove();
            }
            delegate.OnGettingProgressChanged(UpdateCurrentProgress());
            // The chunk that empties the list finishes the file, and the finishing result becomes
            // this call's result.
            if (offsets.size() == 0) return CloseStream();
        } catch (IOException e)
        {
            Log.d("TestUDP", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Runs when the last expected offset has been written. It reads the finished file back, so the
     * result is true only when the size on disk matches the announced length, e.g. 2500 bytes for
     * a 2500-byte file.
     */
    private boolean CloseStream() throws IOException
    {
        Log.d("TestUDP", "Closing stream!");
        currentBytesReceived = 0;
        stream.close();
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();
        // From here on, WriteData rejects further chunks and the progress thread stops looping.
        receiving = false;

        TaskInfoContainer tempTask = TaskInfoContainer.GetTaskByID(taskID);

        if (tempTask != null && tempTask.jsonData != null)
        {
            try
            {
                FileTransferService.serviceNotifications.ModifyServiceNotification(
                        tempTask.jsonData.m_chatId,
                        m_fileName,
                        " downloaded",
                        " from ");
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        if (FileTransferService.isUnityAppFocus)
        {
            JSONObject jsonObj = new JSONObject();
            try
            {
                jsonObj.put("id", taskID);
                jsonObj.put("senderRadioID", radioID);
                jsonObj.put("filePath", file.getAbsolutePath());
                jsonObj.put("fileLength", DataSessionController.GetStringSizeLengthFile(file.length()));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            Broadcaster.SendBroadcastCommand(
                    FileTransferService.mContext.getApplicationContext(),
                    "SendUnityMessage",
                    jsonObj.toString(),
                    BluetoothUnityPlayerActivity.FinishReceiveChatMessage
            );
        }

        // The task entry gets the final path and a completed status, and is then written back
        // through the shared container.
        if (tempTask != null && tempTask.jsonData != null)
        {
            tempTask.jsonData.FilePath = file.getAbsolutePath();
            tempTask.jsonData.fileStatus = "Receiving completed";
            tempTask.jsonData.isInProcess = false;
            tempTask.jsonData.m_date = System.currentTimeMillis();
            FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(tempTask.m_id), tempTask.jsonData);
        }

        JsonObjectsDataContainer.SaveLogsToFile();

        return b.length == m_fileLength;
    }

    /**
     * Abandons the transfer: closes the stream and nulls it, so WriteData rejects later chunks,
     * then deletes the partly written file.
     */
    void StopReceiving()
    {
        currentBytesReceived = 0;
        Log.d("TestUDP", "Stop receiving packets!");
        try
        {
            if (stream != null)
            {
                stream.flush();
                stream.close();
                stream = null;
                System.gc();
            }
        } catch (IOException e)
        {
            Log.d("TestUDP", e.getMessage());
        }
        if (file != null) file.delete();
    }
}
