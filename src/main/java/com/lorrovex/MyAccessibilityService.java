package com.lorrovex;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Accessibility service: goes Back for our screens opened over the watched app (command 1). It
 * reads no events.
 */
public class MyAccessibilityService extends AccessibilityService {
    // label of the watched app's reply action, set by NotificationActionFinder
    public static final AtomicReference<String> lastReply = new AtomicReference<>("");

    public static class ServiceCommand implements Serializable {
        static final long serialVersionUID = 1L;
        String calledFrom;
        long uptimeMs;
        int cmd;

        public ServiceCommand(String calledFrom, long uptimeMs, int cmd) {
            this.calledFrom = calledFrom;
            this.uptimeMs = uptimeMs;
            this.cmd = cmd;
        }
    }

    /**
     * True when this service is listed in the system's enabled accessibility services.
     */
    public static boolean isEnabled() {
        Context context = App.getAppContext();
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null)
            return false;
        ComponentName own = new ComponentName(context, MyAccessibilityService.class);
        for (String service : services.split(":")) {
            if (own.equals(ComponentName.unflattenFromString(service)))
                return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && "ACTION_CMD".equals(intent.getAction())) {
                ServiceCommand command = (ServiceCommand) intent.getSerializableExtra("EXTRA_CMD");
                if (command != null && command.cmd == 1)
                    performGlobalAction(GLOBAL_ACTION_BACK);
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
