/*
 * Receives incoming GCM messages, logs the sender, the message text and the "adb_m_id" value, and
 * posts a system notification only when the injected PushService reports the user as opted in. The
 * notification opens CollectionActivity and carries the whole message bundle as extras.
 */
package com.quaroria.jones.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.google.android.gms.gcm.GcmListenerService;

import javax.inject.Inject;

public class DpsGcmListenerService extends GcmListenerService {

  @Inject PushService _pushService;

  public DpsGcmListenerService() {
    // Fields are injected here because the constructor is the only hook before onMessageReceived,
    // and _pushService must be set by then.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onMessageReceived(String from, Bundle data) {
    String message = data.getString("message");
    // "NULL" is used when the bundle has no "adb_m_id" key; the value is only logged.
    String adbId = data.getString("adb_m_id", "NULL");

    DpsLog.d(DpsLogCategory.PUSH, "From: %s", from);
    DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);
    DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adbId);

    // Only show the notification if the user has opted in to push
    if (_pushService.isUserOptedIn()) {
      // The first isUserOptedIn call can load the stored preference and start GCM registration as
      // a side effect.
      sendNotification(message, data);
    }
  }

  private void sendNotification(String message, Bundle data) {
    Intent intent = new Intent(this, CollectionActivity.class);
    // If CollectionActivity is already in the task, the activities above it are closed instead of
    // a second copy being stacked.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtras(data);

    // FLAG_ONE_SHOT lets this pending intent be sent only once.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(this,
            0 /* Request code */,
            intent,
            PendingIntent.FLAG_ONE_SHOT);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_announcement_white)
        .setContentTitle(getString(R.string.homeScreenTitle))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // A fixed ID of 0 means each new message replaces the previous notification rather than adding
    // another.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
  }
}
