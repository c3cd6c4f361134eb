/*
 * Each method is a one-line factory or lookup with no state of its own. Replacing this singleton
 * in the graph therefore changes how the proofing service gets its socket listener, notification
 * builder and system managers.
 */
package com.quaroria.jones.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class manages constructing and initializing objects that aren't injectable through the dependency injection
 * framework.
 */
@Singleton
public class ProofingUtils {
    @Inject
    public ProofingUtils() {
    }

    public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName) {
        return new MDnsSocketListenerRunnable(socket, deviceName);
    }

    public NotificationCompat.Builder createNotificationBuilder(final Context context) {
        return new NotificationCompat.Builder(context);
    }

    public NsdManager getNsdManager(final Context context) {
        // getSystemService returns Object, so the cast relies on the NSD_SERVICE key mapping to
        // NsdManager. The same holds for NOTIFICATION_SERVICE below.
        return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public NotificationManager getNotificationManager(final Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
