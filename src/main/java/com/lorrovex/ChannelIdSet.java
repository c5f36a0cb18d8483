/*
 * Holds app-wide preferences as one Serializable record, kept as the first element of a list
 * stored by a FileStore. getOrCreate loads that list and, when it is empty, saves a default record
 * first. Most fields are read and written through plain accessors whose names differ from the
 * fields behind them. getUserId keeps a device-derived id filled in.
 */
package com.lorrovex;

import android.provider.Settings;

import java.io.Serializable;
import java.util.ArrayList;

public class ChannelIdSet implements Serializable {
    /**
     * Fixed so that records written earlier still load after fields change; deserializing skips
     * the constructor and field initializers, so a field absent from an older record comes back as
     * 0, false or null, not the starting value set in this class.
     */
    static final long serialVersionUID = 1;
    private boolean autoStart;
    private String notificationSound;
    private boolean readAloud;
    private String ringtone;
    private boolean showNotifications;
    private String ttsLanguage;
    private String ttsVoice;
    private String userId;
    private int volume;
    /**
     * Public and not set by the constructor, so a new record starts with 0 in both, and callers
     * update them directly.
     */
    public long lastUpdateTime;
    public int launchCount;
    private boolean enabled;
    private boolean quickSetupEnabled;
    private boolean quickSetupGeneralPending;
    private boolean quickSetupChatPending;
    private boolean rateRequestEnabled;
    /**
     * A new record starts these four ints at 0, 1, 1 and 1; they back getSpeechMode,
     * getAppOpenMode, getChatOpenMode and getNotificationClickMode in that order.
     */
    private int speechMode = 0;
    private int includeOperator = 1;
    private int excludeOperator = 1;
    private int ringerMode = 1;

    /**
     * A new record has the flags behind isOpenOverChatSettings, isOpenOverGeneralSettings,
     * isQuickSetupEnabled and isRateRequestEnabled set. Every text setting is empty, and
     * readAloud, enabled and both pending flags are false.
     */
    public ChannelIdSet() {
        this.showNotifications = true;
        this.autoStart = true;
        this.quickSetupEnabled = true;
        this.rateRequestEnabled = true;
        this.ttsLanguage = "";
        this.ttsVoice = "";
        this.ringtone = "";
        this.notificationSound = "";
        // This empty id is replaced right away by the regenerateUserId call below.
        this.userId = "";
        this.readAloud = false;
        regenerateUserId();
    }

    public int getSpeechMode() {
        return this.speechMode;
    }

    public void setSpeechMode(int speechMode) {
        this.speechMode = speechMode;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getAppOpenMode() {
        return this.includeOperator;
    }

    public void setAppOpenMode(int includeOperator) {
        this.includeOperator = includeOperator;
    }

    public int getChatOpenMode() {
        return this.excludeOperator;
    }

    public void setChatOpenMode(int excludeOperator) {
        this.excludeOperator = excludeOperator;
    }

    public int getNotificationClickMode() {
        return this.ringerMode;
    }

    public void setNotificationClickMode(int ringerMode) {
        this.ringerMode = ringerMode;
    }

    public String getTtsLanguage() {
        return this.ttsLanguage;
    }

    public void setTtsLanguage(String ttsLanguage) {
        this.ttsLanguage = ttsLanguage;
    }

    public String getAutoplayChannelId() {
        return this.ttsVoice;
    }

    public void setAutoplayChannelId(String ttsVoice) {
        this.ttsVoice = ttsVoice;
    }

    public String getServiceChannelId() {
        return this.ringtone;
    }

    public void setServiceChannelId(String ringtone) {
        this.ringtone = ringtone;
    }

    public String getRenotifyChannelId() {
        return this.notificationSound;
    }

    public void setRenotifyChannelId(String notificationSound) {
        this.notificationSound = notificationSound;
    }

    public boolean isReadAloud() {
        return this.readAloud;
    }

    public void setReadAloud(boolean readAloud) {
        this.readAloud = readAloud;
    }

    public boolean isOpenOverChatSettings() {
        return this.showNotifications;
    }

    public void setOpenOverChatSettings(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    public boolean isOpenOverGeneralSettings() {
        return this.autoStart;
    }

    public void setOpenOverGeneralSettings(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isQuickSetupEnabled() {
        return this.quickSetupEnabled;
    }

    public void setQuickSetupEnabled(boolean quickSetupEnabled) {
        this.quickSetupEnabled = quickSetupEnabled;
    }

    public boolean isQuickSetupGeneralPending() {
        return this.quickSetupGeneralPending;
    }

    public void setQuickSetupGeneralPending(boolean quickSetupGeneralPending) {
        this.quickSetupGeneralPending = quickSetupGeneralPending;
    }

    public boolean isQuickSetupChatPending() {
        return this.quickSetupChatPending;
    }

    public void setQuickSetupChatPending(boolean quickSetupChatPending) {
        this.quickSetupChatPending = quickSetupChatPending;
    }

    public boolean isRateRequestEnabled() {
        return this.rateRequestEnabled;
    }

    public void setRateRequestEnabled(boolean rateRequestEnabled) {
        this.rateRequestEnabled = rateRequestEnabled;
    }

    public int getLoggingMode() {
        return this.volume;
    }

    public void setLoggingMode(int volume) {
        this.volume = volume;
    }

    /**
     * Rebuilding on empty covers a record that was deserialized with an empty id; once regenerated
     * it can't be empty again, since "" plus an int always has at least one character.
     */
    public String getUserId() {
        if (this.userId.isEmpty()) {
            regenerateUserId();
        }
        return this.userId;
    }

    /**
     * Turns the hash of Settings.Secure.ANDROID_ID into a decimal string, which may be negative,
     * e.g. "-1234567". String.valueOf turns a null ANDROID_ID into "null", and the id is then the
     * hash of that text. App.getContext() must be ready.
     */
    public void regenerateUserId() {
        this.userId = "" + String.valueOf(Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)).hashCode();
    }

    /**
     * Assumes loader.load() returns a non-null list. Only index 0 is returned, so further records
     * in the stored list are kept but never read, and a fresh default record is saved before it is
     * handed back.
     */
    public static ChannelIdSet getOrCreate(FileStore<ArrayList, ChannelIdSet> loader) {
        ArrayList<ChannelIdSet> ids = loader.load();
        if (ids.isEmpty()) {
            ids.add(new ChannelIdSet());
            loader.save(ids);
        }
        return ids.get(0);
    }
}
