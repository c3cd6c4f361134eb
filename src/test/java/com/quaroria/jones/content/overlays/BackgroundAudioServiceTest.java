/*
 * Hands a stub sound, already playing, to the app's MediaPlaybackManager, then sends media-button
 * intents straight into the manager's onReceive. The manager reacts by starting
 * BackgroundAudioService. The test takes the last start intent, runs the service with it and
 * checks the sound's play state, the manager's playable and the service's foreground state. setUp
 * and tearDown set and clear the background playable, so each test starts with the sound playing
 * and leaves none behind.
 */
package com.quaroria.jones.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.AudioOverlay;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.delegates.ContentPlayDelegate;
import com.quaroria.jones.content.delegates.IPlayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * Background audio: the media buttons reach the playing sound through the playback manager and
 * the background audio service, which keeps a notification until the sound is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioServiceTest {

    /** A sound that only keeps its play state. */
    private static class Sound implements AudioPlayable {
        final AudioOverlay overlay = new AudioOverlay("sound");
        /**
         * Holds the play state the media buttons change; the assertions read it after each press.
         */
        final ContentPlayDelegate delegate = new ContentPlayDelegate(this);

        public AudioOverlay getAudioOverlay() { return overlay; }
        public String getDisplayTitle() { return "A sound"; }
        public String getDisplaySubtext() { return "An article"; }
        public long getDuration() { return 60000; }
        public IPlayable getPlayDelegate() { return delegate; }
    }

    private Application _application;
    private MediaPlaybackManager _mediaManager;
    private final Sound _sound = new Sound();

    @Before
    public void setUp() {
        _application = MainApplication.getApplication();
        _mediaManager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        // Played before it is registered, so the first play/pause press pauses it.
        _sound.delegate.play();
        _mediaManager.setBackgroundAudioPlayable(_sound);
    }

    @After
    public void tearDown() {
        // Cleared so the manager keeps no playable from this test.
        _mediaManager.setBackgroundAudioPlayable(null);
    }

    /** Runs the service for the last action sent to it. */
    private ServiceController<BackgroundAudioService> runServiceForLastAction() {
        Intent last = null;
        // getNextStartedService removes what it returns, so draining the queue keeps only the
        // intent of the latest press.
        for (Intent intent = shadowOf(_application).getNextStartedService(); intent != null;
             intent = shadowOf(_application).getNextStartedService()) {
            last = intent;
        }
        assertNotNull(last);
        // Robolectric does not run started services; onCreate and onStartCommand (flags 0, start
        // id 1) are run here with that intent.
        return Robolectric.buildService(BackgroundAudioService.class, last).create().startCommand(0, 1);
    }

    private void pressMediaButton(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Called directly with the intent a media-button broadcast carries, the key-up event as
        // its extra.
        _mediaManager.onReceive(_application, intent);
    }

    @Test
    public void playPauseButtonTogglesTheSoundAndStopEndsTheService() {
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        ServiceController<BackgroundAudioService> toggle = runServiceForLastAction();
        // The sound was playing, so play/pause pauses it, and the service still keeps its
        // foreground notification.
        assertEquals(IPlayable.PlayState.PAUSED, _sound.delegate.getPlayState());
        ShadowService toggled = shadowOf(toggle.get());
        assertNotNull(toggled.getLastForegroundNotification());

        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        ServiceController<BackgroundAudioService> stop = runServiceForLastAction();
        assertEquals(IPlayable.PlayState.RESET, _sound.delegate.getPlayState());
        assertNull(_mediaManager.getBackgroundAudioPlayable());
        assertTrue(shadowOf(stop.get()).isStoppedBySelf());
        assertTrue(shadowOf(stop.get()).isForegroundStopped());
    }
}
