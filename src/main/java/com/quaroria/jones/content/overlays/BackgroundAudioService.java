/*
 * Runs as a started service that nothing can bind to. Each start intent names an action, and the
 * service applies it to whatever AudioPlayable the MediaPlaybackManager holds as background audio
 * at that moment. Every outcome other than shutting down rebuilds the notification and keeps the
 * service in the foreground. The notification's toggle and stop buttons send their actions back to
 * this same service, so every control passes through onStartCommand.
 */
package com.quaroria.jones.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.delegates.IPlayable;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Plays the MediaPlaybackManager's background audio on: it carries out the actions sent to it
 * (toggle, play, pause, stop, update) on the current background playable and keeps a notification
 * with its title and play/pause and stop buttons while there is one. With no background audio
 * left, or on stop, it removes the notification and ends.
 */
public class BackgroundAudioService extends Service {

    static final String TOGGLE_BACKGROUND_AUDIO = "TOGGLE_BACKGROUND_AUDIO";
    static final String PLAY_BACKGROUND_AUDIO = "PLAY_BACKGROUND_AUDIO";
    static final String PAUSE_BACKGROUND_AUDIO = "PAUSE_BACKGROUND_AUDIO";
    static final String STOP_BACKGROUND_AUDIO = "STOP_BACKGROUND_AUDIO";
    static final String UPDATE_BACKGROUND_AUDIO_NOTIFICATION = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";

    /**
     * Using one id means each startForeground call replaces the shown notification instead of
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = 0x4a75;

    @Inject MediaPlaybackManager _mediaManager;
    @Inject OverlayFactory _overlayFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        AudioPlayable playable = _mediaManager.getBackgroundAudioPlayable();
        DpsLog.d(DpsLogCategory.AUDIO, "Background audio action %s (%s)", action,
                playable == null ? null : playable.getAudioOverlay().id);

        // A missing playable outranks any action: even a toggle or play only shuts the service
        // down when there is nothing to play.
        if (playable == null || STOP_BACKGROUND_AUDIO.equals(action)) {
            if (playable != null) {
                // The reset runs while the playable is still reachable. Once the manager is
                // cleared, later commands take this branch straight away.
                playable.getPlayDelegate().reset();
                _mediaManager.setBackgroundAudioPlayable(null);
            }
            stopForeground(true);
            stopSelf();
            // START_NOT_STICKY: if the system kills the service, it is not recreated until a new
            // intent arrives.
            return START_NOT_STICKY;
        }

        IPlayable playDelegate = playable.getPlayDelegate();
        if (TOGGLE_BACKGROUND_AUDIO.equals(action)) {
            if (playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                playDelegate.pause();
            } else {
                playDelegate.play();
            }
        } else if (PLAY_BACKGROUND_AUDIO.equals(action)) {
            playDelegate.play();
        } else if (PAUSE_BACKGROUND_AUDIO.equals(action)) {
            playDelegate.pause();
        }

        // The update action and a null action also end up here: they change no playback state and
        // only refresh the notification with the current title and subtext.
        showNotification(playable);
        return START_NOT_STICKY;
    }

    private void showNotification(AudioPlayable playable) {
        String title = playable.getDisplayTitle();
        RemoteViews views = _overlayFactory.getViewForAudioNotification();
        views.setTextViewText(R.id.audio_notification_title, title);
        views.setOnClickPendingIntent(R.id.audio_notification_toggle, createActionIntent(TOGGLE_BACKGROUND_AUDIO, 1));
        views.setOnClickPendingIntent(R.id.audio_notification_stop, createActionIntent(STOP_BACKGROUND_AUDIO, 2));

        NotificationCompat.Builder builder = _overlayFactory.getBuilderForAudioNotification(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(playable.getDisplaySubtext())
                .setContent(views)
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent createActionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, BackgroundAudioService.class);
        intent.setAction(action);
        // The two buttons use different actions and request codes 1 and 2, so their intents stay
        // apart. FLAG_UPDATE_CURRENT updates a matching existing PendingIntent rather than making
        // a new one.
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
