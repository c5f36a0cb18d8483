/*
 * A NotificationCanceller whose onNotificationPosted cancels each notification it is given by its
 * key, skipping every tag list, duplicate check and delayed cleanup, and whose reload does
 * nothing.
 */
package com.lorrovex;

import android.service.notification.StatusBarNotification;

public class DisabledNotificationCanceller extends NotificationCanceller
{
    public DisabledNotificationCanceller(String ownPackageName, MyNotificationListenerService listener, NotificationHistory resolver, DbClient muteManager)
    {
        super(ownPackageName, listener, resolver, muteManager);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification)
    {
        listener.cancelNotification(notification.getKey());
    }

    @Override
    public void reload()
    {}
}
