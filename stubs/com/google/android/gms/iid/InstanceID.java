// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (not served by any
// registry). It makes the tokens itself: one random id for this app install, kept in its own
// shared preferences, joined with the sender and scope that the token is for.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_ID = "id";

    private final String _id;

    private InstanceID(String id) {
        _id = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return new InstanceID(id);
    }

    /**
     * Makes the token locally from the stored id, scope and sender; Play services gets a
     * server-issued token over the network.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return _id + ":" + scope + ":" + authorizedEntity;
    }
}
