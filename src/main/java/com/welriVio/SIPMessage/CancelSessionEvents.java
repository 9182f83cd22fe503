package com.welriVio.SIPMessage;

/**
 * Callbacks for a session being terminated or losing a radio, identified by its ssrc.
 */
interface CancelSessionEvents
{
    void onTerminate();

    void onRadioLost(int ssrc);
}
