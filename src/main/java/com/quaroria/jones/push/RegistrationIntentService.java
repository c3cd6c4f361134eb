package com.quaroria.jones.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Fetches a GCM token, passes it on, subscribes to TOPICS, then broadcasts
 * "PushRegistrationComplete" so PushService can check the outcome.
 */
public class RegistrationIntentService extends IntentService {

  /**
   * Each entry becomes a "/topics/<name>" subscription, e.g. "global" gives "/topics/global".
   */
  private static final String[] TOPICS = {"global"};

  @Inject SettingsService _settingsService;
  @Inject PushService _pushService;

  public RegistrationIntentService() {
    super("RegIntentService");
    // Fields are injected in the constructor because onHandleIntent uses them without further
    // setup.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // Register with GCM if push is enabled in the app's settings
    if (_settingsService.isPushEnabled()) {

      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

      try {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        DpsLog.d(DpsLogCategory.PUSH, "GCM Registration Token received");

        // Runs before subscribing, so the token is handed over even if a topic subscription later
        // fails.
        sendRegistrationToServer(token);

        // Subscribe to topic channels
        subscribeTopics(token);

        // Remember that the token has been handed over
        sharedPreferences.edit()
            .putBoolean("pushTokenSentToServer", true).apply();

      } catch (Exception e) {
        // Any failure, from the token fetch or from subscribing, ends up here.
        DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");
        // Mark the token as not sent so the registration can be retried
        sharedPreferences.edit()
            .putBoolean("pushTokenSentToServer", false).apply();
      }

      // Notify listeners that registration has completed
      Intent registrationComplete = new Intent("PushRegistrationComplete");
      // Sent on success and failure alike; the receiver reads "pushTokenSentToServer" to tell
      // which one happened.
      LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
  }

  /**
   * Hands the registration token to the {@link PushService}.
   *
   * @param token The new token.
   */
  private void sendRegistrationToServer(String token) {
    // Passing a token that is null clears the identifier, the same as opting out.
    _pushService.setGcmToken(token);
  }

  /**
   * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
   *
   * @param token GCM token
   * @throws IOException if unable to reach the GCM PubSub service
   */
  private void subscribeTopics(String token) throws IOException {
    GcmPubSub pubSub = GcmPubSub.getInstance(this);

    for (String topic : TOPICS) {
      // The third argument is null, so no extra options are sent with the subscription.
      pubSub.subscribe(token, "/topics/" + topic, null);
    }
  }
}
