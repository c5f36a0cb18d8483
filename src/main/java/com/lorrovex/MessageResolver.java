package com.lorrovex;

import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Finds the media file that the watched app saved for a record (voice note, audio, photo, sticker,
 * video or document).
 */
public class MessageResolver
{
    // Media folder kind by record type (MatchRule.getType); types without a file have none.
    private static final String[] mediaKinds = {null, null, "Voice Notes", "Audio", "Images", "Stickers", "Video", null, null, "Documents"};

    /**
     * True when the package's last post is over 9000 ms old, or when more than one unresolved record
     * of this type came with that post, so the file cannot be told apart.
     */
    public static boolean isStale(long lastPostTime, int type, List<MatchRule> records)
    {
        // Same 9000 ms window that AudioPlaybackManager gives a voice note to find its file.
        if (System.currentTimeMillis() - lastPostTime > 9000)
            return true;
        int count = 0;
        for (MatchRule record : records)
        {
            // Counts the caller's own record too if it is unresolved, so a count above 1 means
            // another record came with the same post.
            if (record.mediaFile == null && record.getType() == type && record.getPostTime() == lastPostTime)
                count++;
        }
        return count > 1;
    }

    /**
     * Sets mediaFile to the newest file of the record's type saved from 5000 ms before its post
     * on, that no other record holds; null when there is none or it may not be read.
     */
    public static void resolve(MatchRule record, List<MatchRule> records)
    {
        // Cleared first, so a failed lookup leaves null rather than an older file.
        record.mediaFile = null;
        if (!QueueCleaner.isAllowed())
            return;
        int type = record.getType();
        // Guards type values outside 0 to 9 and types that have no media folder.
        if (type < 0 || type >= mediaKinds.length || mediaKinds[type] == null)
            return;
        String packageName = record.getPackageName();
        // For the business package a voice note folder is "WhatsApp Business/Media/WhatsApp
        // Business Voice Notes".
        String app = packageName.contentEquals("com.whatsapp.w4b") ? "WhatsApp Business" : "WhatsApp";
        String folder = app + "/Media/" + app + " " + mediaKinds[type];
        File storage = Environment.getExternalStorageDirectory();
        File[] dirs = {new File(storage, folder), new File(storage, "Android/media/" + packageName + "/" + folder)};
        File newest = null;
        // Both folders are searched, and newest carries over between them, so the newest file
        // across both wins. A post at 100000 accepts files changed at 95000 or later.
        for (File dir : dirs)
            newest = findNewest(dir, record.getPostTime() - 5000, record, records, newest);
        record.mediaFile = newest;
    }

    // Own sent files and hidden entries are skipped.
    private static File findNewest(File dir, long since, MatchRule record, List<MatchRule> records, File newest)
    {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or cannot be read.
        if (files == null)
            return newest;
        for (File file : files)
        {
            // Hidden entries and "Sent" folders are skipped at any depth.
            if (file.getName().startsWith(".") || file.getName().contentEquals("Sent"))
                continue;
            if (file.isDirectory())
                newest = findNewest(file, since, record, records, newest);
            else if (file.lastModified() >= since && (newest == null || file.lastModified() > newest.lastModified())
                    && !isHeld(file, record, records))
                newest = file;
        }
        return newest;
    }

    private static boolean isHeld(File file, MatchRule record, List<MatchRule> records)
    {
        for (MatchRule other : records)
        {
            // The record's own file never blocks it; only files that other records already hold
            // do.
            if (other != record && file.equals(other.mediaFile))
                return true;
        }
        return false;
    }

    public static void cleanMessage(MatchRule record)
    {
        // Resets the lookup and alert state on the record; flags and cancelled stay as they are.
        record.mediaFile = null;
        record.pendingAlert = false;
    }
}
