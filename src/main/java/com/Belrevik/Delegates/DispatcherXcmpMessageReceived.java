/*
 * Keeps a list of XcmpMessageReceived listeners and calls each one, in the order added, with a
 * received message and its context.
 */
package com.Belrevik.Delegates;

import com.Belrevik.Messages.XcmpMessage;

import java.util.ArrayList;

public class DispatcherXcmpMessageReceived {

    /**
     * Add, Remove and Invoke all lock this list. A listener added twice is called twice, and
     * Remove drops only one of those entries.
     */
    final ArrayList<XcmpMessageReceived> listeners = new ArrayList<XcmpMessageReceived>();

    public int GetListenersCount() {
        return listeners.size();
    }

    public void Add(final XcmpMessageReceived listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void Remove(final XcmpMessageReceived listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void Invoke(final XcmpMessage message, Object context) {
        synchronized (listeners) {
            // Copying to an array lets a listener call Add or Remove on the same thread, since the
            // lock is reentrant, without disturbing this loop. Listeners run while the lock is
            // held, so Add or Remove from other threads waits.
            XcmpMessageReceived[] array = new XcmpMessageReceived[listeners.size()];
            listeners.toArray(array);
            for (final XcmpMessageReceived entry : array) {
                entry.run(message, context);
            }
        }
    }
}
