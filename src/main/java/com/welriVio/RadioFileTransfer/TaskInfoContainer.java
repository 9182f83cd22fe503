/*
 * Holds the state of one file transfer and offers static lookups over FileTransferService.Tasks.
 * The constructor also registers a JsonDataForLogs record for the transfer. Each static helper
 * scans the list under its monitor, the same lock ResponseListenerController takes when removing a
 * task, and skips null entries. m_client true marks a receiving task and false a sending task.
 */
package com.welriVio.RadioFileTransfer;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FileTransferService;
import com.welriVio.SIPMessage.OffsetStruct;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class TaskInfoContainer
{
    /**
     * Task id; ResponseHandler matches it against a reply's RTP SSRC.
     */
    public int m_id;
    public String m_fileName;
    public ByteArrayStream currentFileStream;
    public boolean m_client;
    public int m_fileLength;
    int lastPacketSize;
    String m_filePath;
    boolean started = false;
    /**
     * ResponseHandler accepts a Report reply only when its sequence number equals the last entry
     * here.
     */
    public List<Integer> systemSequenceNumbers = new ArrayList<>();
    public JsonDataForLogs jsonData;
    public InetAddress address;
    /**
     * Not set by the constructor, so it stays null until assigned.
     */
    public PriorityBlockingQueue<OffsetStruct> fileOffsets;
    int CAI;

    public TaskInfoContainer(int _id, boolean _client, String _fileName, int _fileLength, InetAddress _address, String _filePath, int cai)
    {
        m_id = _id;
        m_client = _client;
        m_fileName = _fileName;
        address = _address;
        jsonData = new JsonDataForLogs();
        jsonData.CAI = cai;
        // _address must be non-null, since getHostAddress is called on it.
        jsonData.address = _address.getHostAddress();
        m_fileLength = _fileLength;
        // Example: if chunkSize were 1024, a 5000-byte file gives a last packet of 904 bytes; an
        // exact multiple gives 0.
        lastPacketSize = m_fileLength % FileTransferService.chunkSize;
        m_filePath = _filePath;
        CAI = cai;
        FileTransferService.jsonObjectsDataContainer.AddJsonDataToList(jsonData);
    }

    /**
     * Same scan as GetTaskByID. ResponseHandler cancels its wait once this returns false.
     */
    public static boolean containsID(int id)
    {
        synchronized (FileTransferService.Tasks)
        {
            for (TaskInfoContainer task : FileTransferService.Tasks)
            {
                if (task != null && task.m_id == id)
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns the first task with the id, or null when none is listed.
     */
    public static TaskInfoContainer GetTaskByID(int id)
    {
        synchronized (FileTransferService.Tasks)
        {
            for (TaskInfoContainer task : FileTransferService.Tasks)
            {
                if (task != null && task.m_id == id)
                {
                    return task;
                }
            }

            return null;
        }
    }

    /**
     * Returns the id of the first task in list order with the given m_client, or 0 when none
     * matches.
     */
    public static int GetIDByClientValue(boolean client)
    {
        synchronized (FileTransferService.Tasks)
        {
            for (TaskInfoContainer task : FileTransferService.Tasks)
            {
                if (task != null && task.m_client == client)
                {
                    return task.m_id;
                }
            }

            return 0;
        }
    }

    /**
     * Counts sending tasks (m_client false). GetCurrentTaskReceivingCount counts the rest, so
     * together they cover every non-null entry.
     */
    public static int GetCurrentTaskSendingCount()
    {
        int taskCount = 0;

        synchronized (FileTransferService.Tasks)
        {
            for (TaskInfoContainer task : FileTransferService.Tasks)
            {
                if (task != null && !task.m_client)
                {
                    taskCount++;
                }
            }
        }

        return taskCount;
    }

    static int GetCurrentTaskReceivingCount()
    {
        int taskCount = 0;

        synchronized (FileTransferService.Tasks)
        {
            for (TaskInfoContainer task : FileTransferService.Tasks)
            {
                if (task != null && task.m_client)
                {
                    taskCount++;
                }
            }
        }

        return taskCount;
    }
}
