/*
 * Runs one background thread, started by the constructor, that takes queued TaskRequests one at a
 * time and starts each request's messageTask with its bytes and recipient. The thread waits on
 * _waiter while the queue is empty, gotSystemMessage is set, the radio is flagged as disconnected
 * or no server exists. It needs a notify on _waiter once one of these conditions changes. After
 * each send it waits up to CurrentConfig.delay, which paces sends unless a notify arrives sooner.
 * The loop ends once FileTransferService.serviceIsRunning becomes false.
 */
package com.welriVio.RadioFileTransfer;

import android.util.Log;

import com.welriVio.CurrentConfig;
import com.welriVio.FileTransferService;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueProcessor {
    final Object _waiter = new Object();
    public Queue<FileTransferService.TaskRequest> myQueue = new LinkedBlockingQueue<FileTransferService.TaskRequest>();
    boolean gotSystemMessage = false;
    private FileTransferService.TaskRequest currentTask;

    public QueueProcessor()
    {
        Log.d("TestUDP", "Starting Queue processor");
        run();
    }

    private void run() {

        Thread messageThread = new Thread(){
            @Override
            public void run() {
                super.run();

                while (FileTransferService.serviceIsRunning) {
                    synchronized (_waiter) {
                        // nothing to send or link not ready: wait until notified
                        if (myQueue.isEmpty() || gotSystemMessage || FileTransferService.radioDisconected
                                || FileTransferService.server == null) {
                            try {
                                _waiter.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // After waking, the loop re-checks every condition, including whether
                            // the service still runs.
                            continue;
                        } else {
                            Log.d("TestUDP", "Polling from queue");
                            currentTask = myQueue.poll();
                            // poll returns null when the queue was drained in the meantime; in
                            // that case nothing is sent.
                            if(null != currentTask) currentTask.messageTask.execute(new SendMessageTaskData(currentTask.sendDataBytes, currentTask.recipient));
                            try {
                                _waiter.wait(CurrentConfig.delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }//sync
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        messageThread.start();
    }
}//queue class end
