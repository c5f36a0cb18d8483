/*
 * Keeps the app's Android notification channels in line with stored chat and service settings, and
 * each method checks for API 26 first. Channel groups are created for each installed known
 * package, plus one group for service channels. Channel ids are a prefix or chat id followed by
 * the current time in milliseconds. They are written back into ChatChannelInfo or ChannelIdSet so
 * the caller can persist them. createChatChannel replaces a channel whose importance, sound or
 * vibration no longer match the stored values with one under a fresh id. syncChannels creates
 * missing channels, then deletes every existing channel it did not keep.
 */
package com.lorrovex;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannels {

    @TargetApi(26)
    public static void createChannelGroups() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        final Context context = App.getContext();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is treated as fatal instead of silently skipping the
        // groups.
        if (nm == null)
            throw new RuntimeException("NotificationManager null");

        // A group is made only for an installed package. Its name joins the localized title with
        // the label from getAppLabel, which may trigger a package scan.
        if (InstalledApps.isPackageInstalled("com.whatsapp")) {
            NotificationChannelGroup groupWTS = new NotificationChannelGroup("com.lorrovex.CHATS_NOTIFICATIONS_GROUP_WTS", context.getString(R.string.Chats_notifications) + " - " + InstalledApps.getAppLabel(context, "com.whatsapp"));
            nm.createNotificationChannelGroup(groupWTS);
        }
        if (InstalledApps.isPackageInstalled("com.whatsapp.w4b")) {
            NotificationChannelGroup groupW4B = new NotificationChannelGroup("com.lorrovex.CHATS_NOTIFICATIONS_GROUP_W4B", context.getString(R.string.Chats_notifications) + " - " + InstalledApps.getAppLabel(context, "com.whatsapp.w4b"));
            nm.createNotificationChannelGroup(groupW4B);
        }
        // Created on every call. Registering a group again with the same id only updates its name.
        NotificationChannelGroup othersGroup = new NotificationChannelGroup("com.lorrovex.OTHERS_NOTIFICATIONS_GROUP_WTS", context.getString(R.string.Others_notifications));
        nm.createNotificationChannelGroup(othersGroup);
    }

    @TargetApi(26)
    public static void createChatChannel(Context context, ChatChannelInfo ccInfo, String channelName, String packageName) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // Nothing is created for an uninstalled package, so ccInfo keeps its old channel id.
        if (!InstalledApps.isPackageInstalled(packageName)) return;

        // Create the channel group
        createChannelGroups();

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null)
            throw new RuntimeException("NotificationManager null");

        NotificationChannel channel = null;
        // An empty id means no channel was created yet, so the lookup is skipped. Lookup failures
        // are logged and treated as no channel.
        if (!ccInfo.getChannelId().isEmpty()) {
            try {
                channel = nm.getNotificationChannel(ccInfo.getChannelId());
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (ccInfo.isHighPriority()) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }

        final String soundUriSelected = ccInfo.getRingtone();
        final int vibrationDuration = VibrationPatterns.durationOf(ccInfo.getVibrationLevel());
        // The pattern is wait, buzz, pause, buzz. A duration of 300 gives {0, 300, 300, 300}, and
        // 0 gives all zeros with vibration disabled below.
        final long[] vibrationArray = new long[]{0, vibrationDuration, vibrationDuration, vibrationDuration};

        // A null sound on the existing channel counts as a mismatch and forces re-creation.
        if (channel != null) {
            // Check for user changes of parameters
            if (channel.getImportance() != importance
                    || channel.getSound() == null || !channel.getSound().toString().contentEquals(soundUriSelected)
                    || !isVibrationSame(channel, vibrationArray, vibrationDuration)) {
                // Discard and load changes
                nm.deleteNotificationChannel(channel.getId());
            } else {
                // The settings already match, so the same id is registered again only to update
                // its display name, keeping its current importance.
                nm.createNotificationChannel(new NotificationChannel(channel.getId(), channelName, channel.getImportance()));
                return;
            }
        }

        // Channel did not exist or user changed values, create
        ccInfo.setChannelId(ccInfo.getId() + "" + System.currentTimeMillis());
        // Create with new unique ID
        channel = new NotificationChannel(ccInfo.getChannelId(), channelName, importance);
        // Sound, importance and vibration cannot be changed once a channel is registered, which is
        // why any difference needs a new id. For example, chat id 7 at clock 123456 gives
        // "7123456".
        channel.setSound(Uri.parse(soundUriSelected), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build());
        channel.enableVibration(vibrationDuration != 0);
        channel.setVibrationPattern(vibrationArray);
        channel.setLightColor(Color.BLUE);

        // Only the two known packages are put in a group. Any other package leaves the channel
        // ungrouped.
        switch (packageName) {
            case "com.whatsapp":
                channel.setGroup("com.lorrovex.CHATS_NOTIFICATIONS_GROUP_WTS");
                break;
            case "com.whatsapp.w4b":
                channel.setGroup("com.lorrovex.CHATS_NOTIFICATIONS_GROUP_W4B");
                break;
            default:
                break;
        }

        nm.createNotificationChannel(channel);
    }

    /**
     * The stored vibration matches the channel's when neither side vibrates, or when both patterns
     * have the same length and equal elements. Below API 26 this reports a difference.
     */
    private static boolean isVibrationSame(NotificationChannel channel, long[] vibrationArray, int vibrationDuration) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        // A zero duration with a vibrating channel falls through to the pattern comparison.
        if (vibrationDuration == 0 && !channel.shouldVibrate()) return true;
        long[] vpArray = channel.getVibrationPattern();
        if (vpArray.length == vibrationArray.length) {
            for (int k = 0; k < vpArray.length; k++) {
                if (vpArray[k] != vibrationArray[k]) return false;
            }
        } else return false;
        return true;
    }

    public static void syncChannels(Context context, List<ChatGroup> chatGroups, ChannelIdSet renotifyServiceFgChannelIds) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // Create the channel group
        createChannelGroups();

        final NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) throw new RuntimeException("NotificationManager null");

        // The list is read before any channel is created, so channels created during this sync are
        // never considered for deletion below.
        List<NotificationChannel> channels = nm.getNotificationChannels();
        List<String> keptChannelIds = new ArrayList<>();

        // For chat channels
        for (ChatGroup chatGroup : chatGroups) {
            for (ChatChannelInfo chatChannelInfo : chatGroup.actions) {
                // A missing channel is created only when hasAction(1) holds. The ids of all
                // actions are still kept below, so an existing channel survives the deletion pass
                // either way.
                if (chatChannelInfo.hasAction(1)) {
                    // The channel exists? If not, create
                    if (!hasChannel(channels, chatChannelInfo.getChannelId())) {
                        // The channel name is the group name plus the action id: group "Family"
                        // with id 3 gives "Family (#3)". The group's accountId serves as the
                        // package name.
                        createChatChannel(context, chatChannelInfo, chatGroup.name + " (#" + chatChannelInfo.getId() + ")", chatGroup.accountId);
                    }
                }
                // The id is read after the possible creation, so a freshly assigned id is the one
                // kept.
                keptChannelIds.add(chatChannelInfo.getChannelId());
            }
        }

        // For Service special channels
        if (!hasChannel(channels, renotifyServiceFgChannelIds.getRenotifyChannelId())) {
            createRenotifyChannel(context, nm, renotifyServiceFgChannelIds);
        }
        keptChannelIds.add(renotifyServiceFgChannelIds.getRenotifyChannelId());
        if (!hasChannel(channels, renotifyServiceFgChannelIds.getAutoplayChannelId())) {
            createAutoplayChannel(context, nm, renotifyServiceFgChannelIds);
        }
        keptChannelIds.add(renotifyServiceFgChannelIds.getAutoplayChannelId());
        if (!hasChannel(channels, renotifyServiceFgChannelIds.getServiceChannelId())) {
            createForegroundChannel(context, nm, renotifyServiceFgChannelIds);
        }
        keptChannelIds.add(renotifyServiceFgChannelIds.getServiceChannelId());

        // Delete not used
        for (NotificationChannel channel : channels) {
            // Any pre-existing channel whose id was not collected above is deleted, including
            // channels of actions no longer present in chatGroups.
            if (!keptChannelIds.contains(channel.getId())) {
                // Delete this channel
                nm.deleteNotificationChannel(channel.getId());
            }
        }
    }

    @TargetApi(26)
    private static boolean hasChannel(List<NotificationChannel> channels, String channelId) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        // Null or empty ids count as missing, which makes syncChannels create a new channel for
        // them.
        if (channelId == null || channelId.isEmpty()) return false;
        for (NotificationChannel channel : channels) {
            if (channel.getId().contentEquals(channelId)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(26)
    private static void createRenotifyChannel(Context context, NotificationManager nm, ChannelIdSet renotifyServiceFgChannelIds) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        // The new id is stored before the channel is built, so syncChannels keeps it and the
        // caller can persist it.
        renotifyServiceFgChannelIds.setRenotifyChannelId("renotify" + System.currentTimeMillis());

        NotificationChannel channel = new NotificationChannel(renotifyServiceFgChannelIds.getRenotifyChannelId(), context.getString(R.string.ntf_chnl_Renotify), NotificationManager.IMPORTANCE_LOW);
        // Service channels share the others group, which syncChannels creates first through
        // createChannelGroups.
        channel.setGroup("com.lorrovex.OTHERS_NOTIFICATIONS_GROUP_WTS");
        nm.createNotificationChannel(channel);
    }

    @TargetApi(26)
    private static void createAutoplayChannel(Context context, NotificationManager nm, ChannelIdSet renotifyServiceFgChannelIds) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        // Follows the renotify channel's pattern, with the autoplay prefix and title.
        renotifyServiceFgChannelIds.setAutoplayChannelId("autoplay" + System.currentTimeMillis());

        NotificationChannel channel = new NotificationChannel(renotifyServiceFgChannelIds.getAutoplayChannelId(), context.getString(R.string.ntf_chnl_Autoplay), NotificationManager.IMPORTANCE_LOW);
        channel.setGroup("com.lorrovex.OTHERS_NOTIFICATIONS_GROUP_WTS");
        nm.createNotificationChannel(channel);
    }

    @TargetApi(26)
    private static void createForegroundChannel(Context context, NotificationManager nm, ChannelIdSet renotifyServiceFgChannelIds) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        // Follows the same pattern with the foregroundserv prefix and the service title.
        renotifyServiceFgChannelIds.setServiceChannelId("foregroundserv" + System.currentTimeMillis());

        NotificationChannel channel = new NotificationChannel(renotifyServiceFgChannelIds.getServiceChannelId(), context.getString(R.string.ntf_chnl_Service_active), NotificationManager.IMPORTANCE_LOW);
        channel.setGroup("com.lorrovex.OTHERS_NOTIFICATIONS_GROUP_WTS");
        nm.createNotificationChannel(channel);
    }

    @TargetApi(26)
    public static void deleteChatChannel(Context context, ChatChannelInfo ch) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null)
            throw new RuntimeException("NotificationManager null");

        // Failures are logged instead of being thrown to the caller.
        try {
            nm.deleteNotificationChannel(ch.getChannelId());
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @TargetApi(26)
    public static void openChatChannelSettings(ChatChannelInfo ch) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        openChannelSettings(ch.getChannelId());
    }

    public static void openChannelSettings(String id) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        final Context context = App.getContext();
        // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an activity.
        // The extras select this app's channel screen.
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, id);
        context.startActivity(intent);
    }

}
