/*
 * Registers for activity transition updates through Google Play services activity recognition and
 * logs the transitions that later arrive. requestActivityUpdates builds one request covering enter
 * and exit for six activity types. Results are delivered by starting MyNotificationListenerService
 * with a fixed action string, and that service is expected to pass each intent to
 * logActivityResult. Registration success or failure is only written to the test log.
 * logActivityResult writes one line per transition event, naming the activity and how long ago it
 * happened.
 */
package com.lorrovex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionHelper {
    /**
     * Indexed by the DetectedActivity type code, from IN_VEHICLE at 0 to RUNNING at 8; the "empty"
     * entry fills index 6 so that WALKING and RUNNING land at 7 and 8.
     */
    public static final String[] activityTypeNames = {"IN_VEHICLE", "ON_BICYCLE", "ON_FOOT", "STILL", "UNKNOWN", "TILTING", "empty", "WALKING", "RUNNING"};

    static void requestActivityUpdates(Context context) {
        ActivityTransitionRequest detectionRequest = buildDetectionRequest();
        Intent intent = new Intent(context, MyNotificationListenerService.class);
        intent.setAction("com.lorrovex.ACTION_ACTIVITY_DETECTED");
        // Request code 1 with FLAG_UPDATE_CURRENT means calling this again reuses the same
        // PendingIntent and replaces its extras, rather than registering a second target.
        Task<Void> task = ActivityRecognition.getClient(context).requestActivityTransitionUpdates(detectionRequest, PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Neither listener retries, so after a failed registration no transition results arrive
        // until this method is called again.
        task.addOnSuccessListener(new OnSuccessListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                Logger.testLog.log("", "OnSuccessListener");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logger.testLog.log("", "OnFailureListener: " + e.getMessage());
            }
        });
    }

    // Enter and exit transitions for each tracked activity type.
    private static ActivityTransitionRequest buildDetectionRequest() {
        // Six types times enter and exit give twelve transitions, and UNKNOWN and TILTING are not
        // requested, so this request never yields events for them.
        List<ActivityTransition> detectionTransitions = new ArrayList<>();
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_FOOT).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_FOOT).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.RUNNING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        detectionTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.RUNNING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        return new ActivityTransitionRequest(detectionTransitions);
    }

    /**
     * Intents without transition data are ignored without a log line, and only a result that is
     * present but fails to extract is logged as null.
     */
    static void logActivityResult(Intent intent) {
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result == null) {
                Logger.testLog.log("", "result == null");
                return;
            }
            // Taken once for all events, so every age is measured against the same moment, and
            // both it and the event times come from the elapsed-realtime clock in nanoseconds, so
            // subtracting them gives the age directly.
            long now = SystemClock.elapsedRealtimeNanos();
            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                // An exit from STILL recorded two seconds earlier logs "NOT STILL-2000000000", and
                // an enter into WALKING logs "WALKING-" followed by its age; every requested type
                // lies within the array's 0..8 range.
                Logger.testLog.log("", ((event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT ? "NOT " : "") + activityTypeNames[event.getActivityType()] + "-") + (now - event.getElapsedRealTimeNanos()));
            }
        }
    }
}
