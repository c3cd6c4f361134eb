// Stand-in for Google Play services' com.google.android.gms.gcm.GcmPubSub (not served by any
// registry). There is no messaging server here, so a subscription is taken and kept nowhere.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GcmPubSub {

    private static final GcmPubSub INSTANCE = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Does nothing here, unlike Play services, which sends the topic subscription to the GCM
     * server.
     */
    public void subscribe(String registrationToken, String topic, android.os.Bundle extras) throws IOException {
    }
}
