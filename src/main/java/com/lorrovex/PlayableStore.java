/*
 * Sends usage events to Firebase Analytics, prefixing each event name with "DEB " while
 * Logger.loggingEnabled is set. The filtered-message counters are plain static fields that nothing
 * here saves, so they start at zero in each new process. logAppVersion delays its event by five
 * seconds through a Handler on the calling thread.
 */
package com.lorrovex;

import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PlayableStore {
    /**
     * Created when the class is first used, so App.getAppContext() must already be available at
     * that point.
     */
    private static FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(App.getAppContext());
    private static long fourHourWindowEnd;
    private static int fourHourCount;
    public static int messagesFilteredCount;

    private static void logEvent(String itemName, Bundle data) {
        analytics.logEvent((Logger.loggingEnabled ? "DEB " : "") + itemName, data);
    }

    static void logFilteredMessage(MatchRule message) {
        messagesFilteredCount++;
        // The 10th, 20th, 30th call and so on each send one event carrying the running total.
        if (messagesFilteredCount % 10 == 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("Messages count", messagesFilteredCount);
            logEvent("Ten messages filtered", bundle);
        }
        // At most one "Filtering active" event per four hours of message time.
        if (message.getPostTime() > fourHourWindowEnd) {
            Bundle bundle = new Bundle();
            // The value sent is the count before incrementing, so the first "Filtering active"
            // event carries 0, the next 1.
            bundle.putInt("Four hours count", fourHourCount++);
            logEvent("Filtering active", bundle);
            // 14400000 ms is four hours: a message posted at t sets the window end to t +
            // 14400000, and the next event needs a later post time. Since the end starts at 0, the
            // first message with a positive post time always sends.
            fourHourWindowEnd = message.getPostTime() + 14400000;
        }
    }

    static void logServiceStateChange(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("To state", enable ? "ON" : "OFF");
        logEvent("Service state change", bundle);
    }

    static void logActivityOpened(String activityName) {
        Bundle bundle = new Bundle();
        bundle.putString("Activity", activityName);
        logEvent("Activity opened", bundle);
    }

    static void logMessageQueued(MatchRule message) {
        logEvent((message.isTts() ? "TTS" : "PTT") + " message queued", null);
    }

    static void logAppVersion(final DbClient dbClient) {
        // new Handler() binds to the calling thread's Looper, so this has to be called from a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new SafeCallbacks.MessageTask() {
            @Override
            public void runSafely() {
                // -1 is sent when the database client isn't initialized by the time the delayed
                // task runs.
                int chatsCount = dbClient.isInitialized() ? dbClient.getChats().size() : -1;
                Bundle bundle = new Bundle();
                bundle.putString("Version", "2068");
                bundle.putString("Chats", "" + chatsCount);
                bundle.putString("Widgets", "" + WidgetProvider.countWidgets());
                PlayableStore.logEvent("App version active", bundle);
            }
        }, 5000L);
    }
}
