/*
 * Fetches the system NotificationManager once, in the constructor, through the static application
 * context, and hands out that same instance afterwards.
 */
package com.quaroria.jones.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.quaroria.jones.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the system notification manager.
 */
@Singleton
public class NotificationHelper 
{
    private NotificationManager _notificationManager;

    /**
     * Creates an instance of the notification helper.
     */
    @Inject
    public NotificationHelper()
    {
        // Relies on MainApplication.getAppContext() already returning a context when this class is
        // first constructed.
        _notificationManager = 
            (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationManager getNotificationManager()
    {
        return _notificationManager;
    }
}
