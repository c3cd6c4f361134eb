// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService (not served by
// any registry). A message reaches the service as the intent Play services would send it
// (action RECEIVE, the sender under "from", the data as the other extras) or through
// deliverMessage, which a test can call on the service it built.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Called with each message; runs on the thread that delivered it.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    /**
     * Hands a message to this service as Play services would.
     */
    public void deliverMessage(String from, Bundle data) {
        onMessageReceived(from, data);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            // onStartCommand runs on the main thread, so messages from an intent reach
            // onMessageReceived there, unlike Play services, which calls it on a background
            // thread.
            deliverMessage(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
