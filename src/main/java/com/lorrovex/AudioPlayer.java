/*
 * Plays a queue of audio files through one MediaPlayer: prepare loads a file without starting it,
 * play starts it and sets the started flag, and when a track ends the completion listener asks the
 * callback for the next file and plays it on the same player. When no file follows, preparation
 * throws or an error is reported, the callback's release is called. The completion listener and
 * the synchronized methods share the player and the started flag under the instance lock.
 */
package com.lorrovex;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {
    private Context context;
    private AudioPlaybackManager.PlayerCallback queue;
    private MediaPlayer player;
    private boolean started = false;

    public AudioPlayer(Context context, AudioPlaybackManager.PlayerCallback queue) {
        this.context = context;
        this.queue = queue;
    }

    public void prepare(File file) {
        try {

            // Reset so that a finished track only chains to the next file after play has been
            // called on this player.
            started = false;
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        Logger.logDebug(this, "MediaPlayer.Event.EndReached(" + Thread.currentThread().getId() + ")");
                        synchronized (AudioPlayer.this) {
                            // Before play or after release the flag is false, so the queue is
                            // released instead of chaining to another file.
                            if (started) {
                                File newFile = queue.getPlayableFile();
                                if (newFile != null) {
                                    // reset returns the same player to its idle state so it can
                                    // take a new data source while the listeners set here stay
                                    // attached.
                                    player.reset();
                                    player.setDataSource(newFile.getAbsolutePath());
                                    player.prepare();
                                    player.start();
                                    return;
                                }
                            }
                        }
                        queue.release();
                    } catch (Exception e) {
                        queue.release();
                        Logger.logError(e);
                    }

                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    queue.release();
                    // Returning false tells MediaPlayer the error was not handled, so it then also
                    // calls the completion listener.
                    return false;
                }
            });
            player.prepare();

            // Holds a partial wake lock while playing so playback continues with the screen off.
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            Logger.mainLog.log(toString(), "Started! (" + Thread.currentThread().getId() + ")");

        } catch (Exception e) {
            Logger.logError(e);
            queue.release();
        }

    }

    public synchronized void release() {
        started = false;
        if (player != null) {
            player.release();
            player = null;
        }
        Logger.mainLog.log(toString(), "mp released");
    }

    public synchronized void play() {
        if (player != null) {
            player.start();
            started = true;
        }
    }

    public synchronized void pause() {
        if (player != null && started)
            player.pause();
    }

    public synchronized void setVolume(float left, float right) {
    }

    public synchronized boolean isPlaying() {
        return player != null && started && player.isPlaying();
    }

    public static int getDuration(Context context, File file) throws IOException {
        return AudioFiles.getAudioDurationMs(context, file);
    }


}
