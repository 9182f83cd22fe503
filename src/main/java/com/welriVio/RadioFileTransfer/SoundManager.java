/*
 * Plays notification sounds and one recorded message with MediaPlayer. Each instance creates two
 * fixed players, for the incoming and delivery sounds, and rewinds them after each play so they
 * can be started again. The message player is static and shared by all instances:
 * SetMessageMediaPlayer must load it before PlayMessage or StopMessage do anything, and it is
 * released when playback completes.
 */
package com.welriVio.RadioFileTransfer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.welriVio.FileTransferService;

public class SoundManager
{
    private MediaPlayer soundPlayer, deliveredPlayer;
    private MediaPlayer.OnCompletionListener listener;

    private static MediaPlayer messagePlayer;

    public SoundManager(Context c)
    {
        soundPlayer = MediaPlayer.create(c, FileTransferService.Instance.getSoundMessage("moto_incoming_message"));
        deliveredPlayer = MediaPlayer.create(c, FileTransferService.Instance.getSoundMessage("moto_message_delivery"));

        listener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Rewinding on completion lets the next start replay the sound from the beginning.
                mp.seekTo(0);
            }

        };

        soundPlayer.setOnCompletionListener(listener);
        deliveredPlayer.setOnCompletionListener(listener);
    }

    public void PlayAudio()
    {
        soundPlayer.start();
    }

    public void PlayDeliverAudio()
    {
        deliveredPlayer.start();
    }

    /**
     * Replaces any previously loaded message player and returns the clip length in milliseconds
     * from MediaPlayer.getDuration.
     */
    public static int SetMessageMediaPlayer(String path, Context c)
    {
        Log.d("SoundManager", "Got path = " + path);
        // MediaPlayer.create returns an already prepared player
        messagePlayer = MediaPlayer.create(c, Uri.parse(path));

        MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // A released player can't be reused, so it is cleared, and PlayMessage does
                // nothing until another path is loaded.
                mp.release();
                messagePlayer = null;
            }

        };

        messagePlayer.setOnCompletionListener(listener);

        return messagePlayer.getDuration();
    }

    public void PlayMessage()
    {
        if (messagePlayer != null)
        {
            messagePlayer.start();
        }
    }

    public void StopMessage()
    {
        if (messagePlayer != null)
        {
            // Pausing keeps the position, so a later PlayMessage resumes rather than restarts.
            messagePlayer.pause();
        }
    }
}
