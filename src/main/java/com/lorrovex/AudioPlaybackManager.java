package com.lorrovex;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.LinkedList;

/**
 * Plays queued messages one at a time: read-aloud text (action 2) through AudioFiles, voice notes
 * (action 4) from the file the record resolves to. Nothing is queued once the trial has ended.
 */
public class AudioPlaybackManager {
    private static final int NOTIF_ID = 2;

    public interface PlayerCallback {
        File getPlayableFile();

        void release();
    }

    private Context context;
    private DbClient db;
    private AudioFiles audioFiles;
    private Handler handler = new Handler();
    private LinkedList<Playback> queue = new LinkedList<>();
    private Playback current;

    /**
     * One shared runnable. Several adds post it several times, but each run starts at most one
     * playback, because startNext returns while one is current.
     */
    private Runnable nextTask = new SafeCallbacks.MessageTask() {
        @Override
        public void runSafely() {
            startNext();
        }
    };

    public AudioPlaybackManager(Context context, DbClient db) {
        this.context = context;
        this.db = db;
        audioFiles = new AudioFiles(context);
        Logger.logCreated(this);
    }

    public void addPlayable(MatchRule record, AudioFiles.PlayableFile playable, long delayMs) {
        add(new Playback(record, playable), delayMs);
    }

    public void addNotification(ChatChannelInfo channel, MatchRule record, long delayMs) {
        add(new Playback(record, null), delayMs);
    }

    private void add(Playback playback, long delayMs) {
        // Once the trial has ended nothing is queued, and pendingAlert is left as it was.
        if (NotificationUtils.isTrialEndedAt(context, System.currentTimeMillis()))
            return;
        // A repeat is dropped silently and is not logged or scheduled again.
        if (isQueued(playback))
            return;
        // Set as soon as the item is queued, so the record counts as pending during the delay too;
        // release clears it.
        playback.record.pendingAlert = true;
        PlayableStore.logMessageQueued(playback.record);
        queue.add(playback);
        // Each add schedules its own attempt; one that finds the queue empty or a playback running
        // does nothing.
        handler.postDelayed(nextTask, delayMs);
    }

    // a repeat is the same record queued or playing for the same kind (read aloud or voice note)
    private boolean isQueued(Playback item) {
        if (current != null && current.isRepeatOf(item))
            return true;
        for (Playback playback : queue) {
            if (playback.isRepeatOf(item))
                return true;
        }
        return false;
    }

    private void startNext() {
        // Only one playback at a time: the next one starts after release clears current and posts
        // nextTask again.
        if (current != null || queue.isEmpty())
            return;
        current = queue.removeFirst();
        current.start();
    }

    private void showNotification(MatchRule record) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, db.getSettings().getAutoplayChannelId())
                .setSmallIcon(R.drawable.ic_play_circle_outline)
                .setContentTitle(record.getDisplayName())
                .setContentText(record.getText())
                .setLargeIcon(record.avatar)
                .setOngoing(true);
        NotificationManagerCompat.from(context).notify(NOTIF_ID, builder.build());
    }

    /**
     * One queued message. Polls every 500 ms until its file is ready, then plays it; AudioPlayer
     * asks it for the following segments and calls release() when done, possibly twice.
     */
    private class Playback implements PlayerCallback, Runnable {
        final MatchRule record;
        // null for a voice note
        final AudioFiles.PlayableFile playable;
        long startTime;
        AudioPlayer player;
        boolean released;

        Playback(MatchRule record, AudioFiles.PlayableFile playable) {
            this.record = record;
            this.playable = playable;
        }

        boolean isRepeatOf(Playback other) {
            // Compares record identity, not content, and only the kind, so a record can hold one
            // read-aloud and one voice-note item at once.
            return record == other.record && (playable == null) == (other.playable == null);
        }

        void start() {
            startTime = SystemClock.uptimeMillis();
            if (playable != null)
                record.playable = playable;
            run();
        }

        @Override
        public void run() {
            try {
                if (released)
                    return;
                File file;
                if (playable != null) {
                    // AudioFiles marks the message failed itself, at the latest after 15 s
                    if (playable.failed) {
                        release();
                        return;
                    }
                    if (!playable.completed) {
                        audioFiles.speak(record);
                        handler.postDelayed(this, 500);
                        return;
                    }
                    file = playable.pollFile();
                } else {
                    if (record.mediaFile == null) {
                        // A voice note waits up to 9000 ms from start, polled every 500 ms (about
                        // 18 polls), then gives up through release.
                        if (SystemClock.uptimeMillis() - startTime < 9000)
                            handler.postDelayed(this, 500);
                        else
                            release();
                        return;
                    }
                    file = record.mediaFile;
                }
                showNotification(record);
                AudioPlayer audioPlayer = new AudioPlayer(context, this);
                // Stored before prepare and play, so release can free the player if either one
                // throws.
                player = audioPlayer;
                audioPlayer.prepare(file);
                audioPlayer.play();
            } catch (Exception e) {
                Logger.logError(e);
                release();
            }
        }

        @Override
        public File getPlayableFile() {
            return playable != null ? playable.pollFile() : null;
        }

        @Override
        public void release() {
            // Makes release idempotent: AudioPlayer may call it twice, and the catch in run can
            // call it too.
            if (released)
                return;
            released = true;
            try {
                // Drops pending polls of this item; together with the released flag, this stops a
                // late run from starting playback.
                handler.removeCallbacks(this);
                if (player != null)
                    player.release();
                AudioFiles.deleteTempFiles(context, record.getId() + "-");
                NotificationManagerCompat.from(context).cancel(NOTIF_ID);
            } catch (Exception e) {
                Logger.logError(e);
            }
            // Flag 2 (spoken) or 4 (voice played) is set even when the item failed or timed out.
            record.setFlagged(playable != null ? 2 : 4);
            // the record's other item (read aloud or voice note) may still wait for its file
            record.pendingAlert = false;
            for (Playback playback : queue)
                record.pendingAlert |= playback.record == record;
            // Cleared before nextTask is posted, or startNext would return without starting the
            // next item.
            current = null;
            handler.post(nextTask);
        }
    }
}
