/*
 * Stand-in for Unity's player class (Unity, the engine that hosts this app, is not part of this
 * build). It keeps the activity Unity runs in and hands every UnitySendMessage to the receiver
 * that the start harness (or a test) installs.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public interface Receiver {
        void UnitySendMessage(String gameObject, String method, String message);
    }

    public static Activity currentActivity;

    public static volatile Receiver receiver;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Receiver r = receiver;
        if (r != null)
            r.UnitySendMessage(gameObject, method, message);
    }
}
