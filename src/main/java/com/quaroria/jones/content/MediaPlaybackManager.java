/*
 * Coordinates media playback across one focused foreground playable, one background audio playable
 * and the fullscreen video overlay. Changing focus or background audio pauses and releases
 * whatever should stop. Background audio is mirrored to a remote control client and a background
 * audio service through a play-state listener. As a BroadcastReceiver it pauses audio when output
 * becomes noisy and turns media button presses into service actions. A signal handler, subscribed
 * in setFocusContent, releases the focused content when the fragment pauses.
 */
package com.quaroria.jones.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.AudioOverlay;
import com.quaroria.jones.collectionview.CollectionFragment;
import com.quaroria.jones.collectionview.model.VideoOverlayViewModel;
import com.quaroria.jones.content.delegates.IPlayable;
import com.quaroria.jones.content.overlays.AudioPlayable;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

    @Inject MediaUtils _mediaUtils;
    /**
     * Static, so all instances read and replace the same background playable.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;

    /**
     * The video overlay that is currently open in fullscreen
     */
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    /**
     * The playable content that currently has focus.
     */
    private IPlayableContent _foregroundPlayable = null;

    private RemoteControlClient _backgroundAudioRemoteControlClient = null;
    private CollectionFragment _fragment = null;

    @Inject
    public MediaPlaybackManager() {
        // Injection from the application graph happens only when the application object exists;
        // otherwise _mediaUtils stays null until a members injector sets it.
        Context c = MainApplication.getApplication();
        if (c != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
    }

    /**
     * Only the two fullscreen overlay accessors synchronize; the other fields are read and written
     * without locking.
     */
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel videoOverlay) {
        this._fullscreenVideoOverlay = videoOverlay;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    /**
     * Sets the content that has focus
     * @param playable The content to set
     */
    public void setFocusContent(IPlayableContent playable, CollectionFragment fragment) {
        // A repeated call with the same playable does nothing, including any fragment change.
        if (_foregroundPlayable != playable) {
            // The foreground playable is always stopped and cleared. Background audio is stopped
            // only when a non-null playable takes focus, so clearing focus leaves background audio
            // playing.
            stopPlayables(playable != null, true);
            _foregroundPlayable = playable;

            // Moves the pause handler from the old fragment's signal to the new one, so pauses
            // come from the current fragment only.
            if (_fragment != fragment) {
                if (_fragment != null) {
                    _fragment.getPausedSignal().remove(_fragmentPausedHandler);
                }
                if (fragment != null) {
                    _fragment = fragment;
                    _fragment.getPausedSignal().add(_fragmentPausedHandler);
                }
            }
        }
    }

    public void setBackgroundAudioPlayable(AudioPlayable backgroundAudioPlayable) {

        if (MediaPlaybackManager._backgroundAudioPlayable != backgroundAudioPlayable) {
            // The current background audio is always stopped on a change; foreground content is
            // stopped only when new background audio is being set.
            stopPlayables(true, backgroundAudioPlayable != null);

            if (MediaPlaybackManager._backgroundAudioPlayable != null) {
                // Detaching the old playable's listener stops its later state changes from
                // reaching the remote control client.
                MediaPlaybackManager._backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            MediaPlaybackManager._backgroundAudioPlayable = backgroundAudioPlayable;

            if (MediaPlaybackManager._backgroundAudioPlayable != null) {
                MediaPlaybackManager._backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(
                        _backgroundAudioPlayStateListener);

                // Fires the listener once with the current state so the service notification and
                // playback state match at once instead of waiting for the next change.
                _backgroundAudioPlayStateListener.onPlayStateChange(MediaPlaybackManager._backgroundAudioPlayable,
                        MediaPlaybackManager._backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs on every call, not only on a change, so repeated calls register a client and
        // rewrite the metadata again.
        if (MediaPlaybackManager._backgroundAudioPlayable != null) {
            _backgroundAudioRemoteControlClient =  _mediaUtils.registerRemoteControlClient(this);

            String subTextDisplay = MediaPlaybackManager._backgroundAudioPlayable.getDisplaySubtext();
            // The one subtext fills author, artist and album alike; duration comes from the
            // playable.
            RemoteControlClient.MetadataEditor metadataEditor = _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, MediaPlaybackManager._backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subTextDisplay)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subTextDisplay)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subTextDisplay)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, MediaPlaybackManager._backgroundAudioPlayable.getDuration());
            metadataEditor.apply();

            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else if (_backgroundAudioRemoteControlClient != null) {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    private void stopPlayables(boolean background, boolean foreground) {
        // Pauses then releases. The background reference is left in place, while the foreground
        // one is cleared.
        if (_backgroundAudioPlayable != null && background) {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }
        if (_foregroundPlayable != null && foreground) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent() {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    /**
     * Called when the focus entity changes. If this happens, we will release the currently playing tile content.
     */
    public void onFocusEntityChanged() {
        if (_foregroundPlayable != null) {
            // Uses reset rather than pause before release, and clears focus so the next
            // setFocusContent counts as a change.
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {

        @Override
        public void onPlayStateChange(IPlayableContent source, IPlayable.PlayState playState) {
            // Ignores events whose source is not the current background playable.
            if (_backgroundAudioPlayable == source) {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
                if (_backgroundAudioRemoteControlClient != null) {
                    // Any state other than PLAYING is reported as paused.
                    _backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void message) {
            // Does nothing while the activity is changing configuration. Otherwise the focused
            // content is paused and released, and the reference is dropped only when the activity
            // is finishing.
            if (_fragment.getActivity() != null && !_fragment.getActivity().isChangingConfigurations() && _foregroundPlayable != null) {
                _foregroundPlayable.getPlayDelegate().pause();
                _foregroundPlayable.getPlayDelegate().release();
                if (_fragment.getActivity().isFinishing()) {
                    _foregroundPlayable = null;
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Foreground content is paused only when it is audio, while background audio is paused
        // whenever present; neither is released.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            if (_foregroundPlayable instanceof AudioPlayable) {
                IPlayable play = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audio = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audio.id);
                play.pause();
            }
            if (_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            String serviceAction = null;
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    serviceAction = "TOGGLE_BACKGROUND_AUDIO";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    serviceAction = "PLAY_BACKGROUND_AUDIO";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    serviceAction = "PAUSE_BACKGROUND_AUDIO";
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    serviceAction = "STOP_BACKGROUND_AUDIO";
                    break;
            }
            // Other key codes leave serviceAction null and are ignored.
            if (serviceAction != null) {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, serviceAction);
            }
        }
    }
}
