/*
 * A serial dispatcher for FileTransferService data requests. Constructing it starts one background
 * thread, which polls the shared queue and passes each request to its own task's execute method.
 * The thread sleeps a second while the queue is empty and a millisecond after each dispatch.
 */
package com.welriVio.RadioFileTransfer;

import android.util.Log;

import com.welriVio.FileTransferService;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DataQueueProcessor {

    /**
     * This is public so other code can enqueue. LinkedBlockingQueue lets producers add entries
     * while the worker thread polls.
     */
    public Queue<FileTransferService.DataRequest> myQueue = new LinkedBlockingQueue<>();

    private FileTransferService.DataRequest currentTask;

    public DataQueueProcessor()
    {
        Log.d("TestUDP","Starting DataQueue processor");
        run();
    }

    private void run()
    {
        new Thread()
		{
            public void run() {
                super.run();
                // The flag is checked once per pass. Once it is false the thread ends, and any
                // requests still queued are never dispatched.
                while (FileTransferService.serviceIsRunning) {
                    synchronized (this) {
                        if (myQueue.isEmpty()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        currentTask = myQueue.poll();
                        if (currentTask != null) {
                            currentTask.task.execute(currentTask);
                        }
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
		}.start();
    }
}
