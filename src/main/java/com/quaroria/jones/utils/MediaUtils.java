/*
 * Keeps at most one registered RemoteControlClient and the media-button receiver it routes to,
 * under the object's lock, so register and unregister pair up across callers. Registration points
 * the AudioManager's media buttons at the receiver's class and wraps the same target in a
 * broadcast PendingIntent for the client; unregistering the current client undoes both. Audio
 * commands go to BackgroundAudioService as bare action intents.
 */
package com.quaroria.jones.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;

import com.quaroria.jones.content.overlays.AudioPlayable;
import com.quaroria.jones.content.overlays.BackgroundAudioService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Media-button routing, the remote control client of background audio, and the commands sent to
 * {@link BackgroundAudioService}.
 */
@Singleton
public class MediaUtils {

    private final Context _context;
    /**
     * Both are non-null exactly while a client is registered; unregister needs the component to
     * undo the button routing.
     */
    private RemoteControlClient _remoteControlClient = null;
    private ComponentName _mediaButtonReceiver = null;

    @Inject
    public MediaUtils(Context context) {
        _context = context;
    }

    /**
     * Routes the media buttons to the receiver (a receiver declared in the manifest) and registers a
     * remote control client that sends them there. While registered, later calls return the same
     * client.
     */
    public synchronized RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
        if (_remoteControlClient == null) {
            AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            // Only the receiver's class is used, so the instance passed in is not the one that
            // gets the broadcasts; a second call with another receiver is ignored and returns the
            // first client.
            ComponentName component = new ComponentName(_context, receiver.getClass());
            audioManager.registerMediaButtonEventReceiver(component);

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(component);
            RemoteControlClient client = new RemoteControlClient(PendingIntent.getBroadcast(_context, 0, mediaButtonIntent, 0));
            // Only these four keys are advertised to remote controls, with no next or previous.
            client.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
            audioManager.registerRemoteControlClient(client);
            _remoteControlClient = client;
            _mediaButtonReceiver = component;
            DpsLog.d(DpsLogCategory.AUDIO, "Registered remote control client for %s", component.getClassName());
        }
        return _remoteControlClient;
    }

    /**
     * Unregisters the client and stops routing the media buttons to its receiver.
     */
    public synchronized void unregisterRemoteControlClient(RemoteControlClient client) {
        if (client == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterRemoteControlClient(client);
        // A client other than the current one is unregistered from the AudioManager, but the
        // stored client and the button routing stay.
        if (client == _remoteControlClient) {
            _remoteControlClient = null;
            audioManager.unregisterMediaButtonEventReceiver(_mediaButtonReceiver);
            _mediaButtonReceiver = null;
        }
        DpsLog.d(DpsLogCategory.AUDIO, "Unregistered remote control client");
    }

    /**
     * Sends an action (such as "TOGGLE_BACKGROUND_AUDIO" or "UPDATE_BACKGROUND_AUDIO_NOTIFICATION")
     * to the background audio service, which acts on the current background playable.
     */
    public void startBackgroundAudioService(AudioPlayable playable, String action) {
        // playable is only checked for null; the intent carries the action alone, with no extras.
        if (playable == null) {
            DpsLog.w(DpsLogCategory.AUDIO, "No background audio for action %s", action);
            return;
        }
        Intent intent = new Intent(_context, BackgroundAudioService.class);
        intent.setAction(action);
        // startService delivers each action to the service's onStartCommand and creates the
        // service first if it is not running.
        _context.startService(intent);
    }
}
