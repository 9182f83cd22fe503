/*
 * Drains a queue of outgoing SIP send tasks on one background thread that runs for as long as
 * FileTransferService.serviceIsRunning is true. Each pass executes at most one task and then waits
 * CurrentConfig.delay on _waiter, so tasks go out spaced by that delay. When a task's chat has no
 * pending file transfer, the rest of the queue is cleared and DataSessionController's end notifier
 * is signalled.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.CurrentConfig;
import com.welriVio.FileTransferService;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SIPQueueProcessor {
    public Queue<SIPSendDataTask> myQueue = new LinkedBlockingQueue<>();

    public final Object _waiter = new Object();

    /**
     * The constructor starts the worker thread, so each instance gets its own thread.
     */
    public SIPQueueProcessor() {
        Log.d("TestUDP", "Starting Queue processor");
        run();
    }

    public void run() {
        new Thread() {
            @Override
            public void run() {
                while (FileTransferService.serviceIsRunning) {
                    synchronized (_waiter) {
                        // When the queue is empty or the radio is disconnected, the thread waits
                        // on _waiter with no timeout. Something must call notify on _waiter after
                        // adding a task. If the radio is still down after a wake-up, _waiter is
                        // registered in FileTransferService.waiters.
                        if (!myQueue.isEmpty()&& !FileTransferService.radioDisconected) {
                            Log.d("TestUDP", "Polling from queue");
                            SIPSendDataTask dataTask = myQueue.poll();
                            if (dataTask != null) {
                                if (NotDeliveredFileTransferMessage.FindMessageByChatID(dataTask.container.id) != null)
                                    dataTask.execute();
                                else {
                                    myQueue.clear();
                                    synchronized (DataSessionController.endNotifier) {
                                        Log.d("SIP", "NOTIFING END NOTIFIER");
                                        DataSessionController.endNotified = true;
                                        DataSessionController.endNotifier.notify();
                                    }
                                    continue;
                                }
                            }
                            try {
                                // Waiting releases the _waiter monitor, so a notify on it can cut
                                // the delay short.
                                _waiter.wait(CurrentConfig.delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                _waiter.wait();
                                if (FileTransferService.radioDisconected) {
                                    FileTransferService.waiters.add(_waiter);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }.start();
    }

}
