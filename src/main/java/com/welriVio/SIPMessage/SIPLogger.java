/*
 * Single, lazily created logger. The first getInstance call needs FileTransferService.mContext to
 * be set, because the file path is taken from it then. The writer opens in append mode on the
 * first write and again after each CloseLog, and every line is flushed at once.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.FileTransferService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the server traffic to SIPLog.txt in the app's files directory. One instance; every
 * method holds its lock, so lines from different threads do not mix.
 */
public class SIPLogger {
    private static SIPLogger instance;

    private final File logFile;
    private FileWriter writer;

    private SIPLogger() {
        logFile = new File(FileTransferService.mContext.getFilesDir(), "SIPLog.txt");
    }

    public static synchronized SIPLogger getInstance() {
        if (instance == null)
            instance = new SIPLogger();
        return instance;
    }

    public synchronized void WriteToLog(String text) {
        try {
            // If opening fails, writer stays null and the next call tries again.
            if (writer == null)
                writer = new FileWriter(logFile, true);
            writer.write(text + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.d("Errors", "Error while writing sip log " + e.getMessage());
        }
    }

    public synchronized void WriteBytesToLog(byte[] bytes, InetAddress from) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Lowercase two-digit hex with a space after each byte: {0x0A, 0xFF} becomes "0a ff"
            // after the trim.
            sb.append(String.format("%02x ", b & 0xff));
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // from must not be null; each line starts with four spaces and the local time.
        WriteToLog("    " + date + " RECEIVED " + bytes.length + " bytes from " + from.getHostAddress() + ": " + sb.toString().trim());
    }

    /**
     * A later write opens the file again.
     */
    public synchronized void CloseLog() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.d("Errors", "Error while closing sip log " + e.getMessage());
            }
            // Cleared even when close fails, so the next write opens a fresh writer.
            writer = null;
        }
    }
}
