/*
 * Plays one sound file and draws a play or pause image that a tap toggles. Taps, binding actions
 * and autostart all go through the ContentPlayDelegate, whose overrides post the MediaPlayer work
 * to the UI thread. The OverlayLifecycleDelegate drives the images: in view or near decodes them
 * on the executor, while far or outside releases them. Exiting far also gives up the player unless
 * the sound is playing. The player is created on first start and prepared asynchronously, and
 * _wantsToPlay and _resumePosition carry the latest request and position across preparation and
 * across release and re-creation.
 */
package com.quaroria.jones.content.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.AudioOverlay;
import com.quaroria.jones.articlemodel.MatchOverlayBinding;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OverlayAction;
import com.quaroria.jones.articlemodel.PauseOverlayAction;
import com.quaroria.jones.articlemodel.StartOverlayAction;
import com.quaroria.jones.articlemodel.StopOverlayAction;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.delegates.ContentPlayDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.delegates.IPlayable;
import com.quaroria.jones.content.overlays.binding.IBindableOverlayView;
import com.quaroria.jones.content.overlays.binding.IOverlayActionTarget;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.image.RefCountedBitmap;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.MediaUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.io.IOException;

/**
 * A sound with a play/pause control: the overlay's first play image is shown while the sound can
 * be started, its first pause image while it plays; a tap toggles. A playing sound is the
 * background audio of the MediaPlaybackManager, so it goes on when the reader leaves the article,
 * with a notification (BackgroundAudioService) to pause or stop it; playing other media stops it.
 */
public class AudioOverlayView extends View implements AudioPlayable, IBindableOverlayView, IOverlayActionTarget,
        HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Passed as the action to startBackgroundAudioService in onViewGone, after this view has
     * stopped being the background audio.
     */
    private static final String UPDATE_NOTIFICATION = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final AudioOverlay _overlay;
    private final BackgroundExecutor _executor;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final MediaPlaybackManager _mediaManager;
    private final BitmapFactory _bitmapFactory;
    private final BitmapUtils _bitmapUtils;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final ContentPlayDelegate _playDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;

    /**
     * Each holds one reference, released in unloadAssets; null when not loaded, while decoding, or
     * when the overlay has no such image.
     */
    private RefCountedBitmap _playBitmap = null;
    private RefCountedBitmap _pauseBitmap = null;
    /**
     * Set as soon as loading starts, not when decoding ends, so repeated onInView or onNear calls
     * start only one decode.
     */
    private boolean _isLoaded = false;

    /**
     * Created only by createPlayer and set back to null only by releasePlayer.
     */
    private MediaPlayer _player = null;
    /**
     * Guards start, seekTo, getCurrentPosition and getDuration, which MediaPlayer does not allow
     * before preparation finishes.
     */
    private boolean _isPrepared = false;
    /**
     * Holds the latest play or pause request so that onPrepared knows whether to start; a pause
     * during preparation keeps the sound from starting.
     */
    private boolean _wantsToPlay = false;
    /** Where a released player stopped, so the next one goes on from there. */
    private int _resumePosition = 0;

    /**
     * Reused by every onDraw so drawing allocates nothing; FILTER_BITMAP_FLAG smooths the image
     * when it is scaled.
     */
    private final Rect _drawRect = new Rect();
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public AudioOverlayView(CollectionContext context, CollectionElement collectionElement, Article article,
                            AudioOverlay overlay, BackgroundExecutor executor, ThreadUtils threadUtils, MediaUtils mediaUtils,
                            MediaPlaybackManager mediaManager, BitmapFactory bitmapFactory, BitmapUtils bitmapUtils,
                            SignalFactory signalFactory) {
        // The activity becomes the view's Context, which createPlayer also uses to open the sound
        // URI.
        super(context.getActivity());
        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        _executor = executor;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _mediaManager = mediaManager;
        _bitmapFactory = bitmapFactory;
        _bitmapUtils = bitmapUtils;
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Each override calls the base method first and acts only if it reports a change, so a
        // second play while already playing leaves the player alone.
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                boolean changed = super.play();
                if (changed) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPlaying();
                        }
                    });
                }
                return changed;
            }

            @Override
            public boolean pause() {
                boolean changed = super.pause();
                if (changed) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pausePlaying();
                        }
                    });
                }
                return changed;
            }

            @Override
            public boolean reset() {
                boolean changed = super.reset();
                if (changed) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetPlaying();
                        }
                    });
                }
                return changed;
            }

            // Unlike the others, release posts releasePlayer without checking for a change, so the
            // player is let go whatever the play state.
            @Override
            public void release() {
                super.release();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        releasePlayer();
                    }
                });
            }
        };

        // Autostart settings come from the overlay, and the callbacks below tie image loading to
        // the view's distance from the screen.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(),
                overlay.autoStart, overlay.autoStartDelay, context, executor, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                loadAssets();
            }

            // Far and outside free only the images and keep the player, so a sound goes on playing
            // and a paused one keeps its position.
            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                unloadAssets();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unloadAssets();
            }

            // Leaving the far range also gives up the player through onViewGone, unless the sound
            // is playing.
            @Override
            public void onExitFar() {
                super.onExitFar();
                unloadAssets();
                onViewGone();
            }

            // Autostart goes through the play delegate, the same path as a tap, so the state
            // change and the UI-thread hand-off are identical.
            @Override
            public void onAutoStart() {
                _playDelegate.play();
            }
        };
    }

    // -------------------- Images -------------------- //

    private void loadAssets() {
        if (_isLoaded) {
            return;
        }
        _isLoaded = true;
        // Only the first image of each list is used; an empty list means no image of that kind.
        final Asset playAsset = _overlay.playAssets.isEmpty() ? null : _overlay.playAssets.get(0);
        final Asset pauseAsset = _overlay.pauseAssets.isEmpty() ? null : _overlay.pauseAssets.get(0);
        // With no images there is nothing to decode, so the view is ready at once and draws
        // nothing.
        if (playAsset == null && pauseAsset == null) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }
        // Decoding runs on the executor, and the results are handed back to the UI thread so the
        // bitmap fields are only ever set there.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final RefCountedBitmap play = playAsset == null ? null : _bitmapFactory.decodeFile(playAsset.uri.getPath());
                final RefCountedBitmap pause = pauseAsset == null ? null : _bitmapFactory.decodeFile(pauseAsset.uri.getPath());
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAssetsDecoded(play, pause);
                    }
                });
            }
        });
    }

    private void onAssetsDecoded(RefCountedBitmap play, RefCountedBitmap pause) {
        // Keeps each field at one reference at most. For example, if the view is loaded, unloaded
        // and loaded again before the first decode ends, the first result finds no bitmaps and is
        // stored, and the second finds _playBitmap already set and is released.
        if (!_isLoaded || _playBitmap != null || _pauseBitmap != null) {
            // Unloaded (or loaded again) while decoding.
            if (play != null) {
                play.release();
            }
            if (pause != null) {
                pause.release();
            }
            return;
        }
        _playBitmap = play;
        _pauseBitmap = pause;
        // The view is marked ready only once the decoded images are stored, even if a decode
        // returned null.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        invalidate();
    }

    private void unloadAssets() {
        // Returns early when already unloaded, so far, outside and exit-far may each call this in
        // any order.
        if (!_isLoaded) {
            return;
        }
        _isLoaded = false;
        if (_playBitmap != null) {
            _playBitmap.release();
            _playBitmap = null;
        }
        if (_pauseBitmap != null) {
            _pauseBitmap.release();
            _pauseBitmap = null;
        }
        // NONE tells the lifecycle that the images are gone; a later onInView or onNear loads them
        // again.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pause image shows while playing and the play image in every other state; a missing
        // image means nothing is drawn.
        RefCountedBitmap bitmap = _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING ? _pauseBitmap : _playBitmap;
        if (bitmap != null && bitmap.getBitmap() != null) {
            // The whole image is stretched to fill the view, without keeping its aspect ratio.
            _drawRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap.getBitmap(), null, _drawRect, _paint);
        }
    }

    // -------------------- Sound -------------------- //

    /**
     * Becomes the background audio (which stops any other media) and plays from where it was.
     */
    private void startPlaying() {
        // Set before the player exists, so that onPrepared starts playback when preparation ends.
        _wantsToPlay = true;
        _mediaManager.setBackgroundAudioPlayable(this);
        // No player yet: build one and let onPrepared start it. Prepared: start at once. Still
        // preparing: leave it, since onPrepared reads _wantsToPlay.
        if (_player == null) {
            createPlayer();
        } else if (_isPrepared) {
            _player.start();
        }
        // Redraws so the image matches the new play state.
        invalidate();
    }

    private void createPlayer() {
        // With no sound URI nothing is created and _player stays null, so the next startPlaying
        // tries again.
        if (_overlay.uri == null) {
            DpsLog.e(DpsLogCategory.AUDIO, "Audio overlay %s has no sound", _overlay.id);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        // Stored before the listeners are set, so their identity check can tell this player from
        // any later one.
        _player = player;
        _isPrepared = false;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ignores callbacks from a player that is no longer the current one.
                if (mp != _player) {
                    return;
                }
                _isPrepared = true;
                // Restores the position saved by releasePlayer; a player released at 42000 ms
                // resumes at 42000 ms, while after a reset the value is 0 and playback starts from
                // the beginning.
                if (_resumePosition > 0) {
                    mp.seekTo(_resumePosition);
                }
                // Starts only if no pause or reset arrived during preparation.
                if (_wantsToPlay) {
                    mp.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end resets through the delegate, which rewinds to 0, so the play
                // image returns and the next tap starts from the beginning.
                _playDelegate.reset();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                DpsLog.e(DpsLogCategory.AUDIO, "Audio overlay %s failed (what=%d, extra=%d)", _overlay.id, what, extra);
                _playDelegate.reset();
                // A prepared player's position is saved here, so a later play resumes near the
                // point where it failed.
                releasePlayer();
                return true;
            }
        });
        try {
            player.setDataSource(getContext(), _overlay.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            DpsLog.e(DpsLogCategory.AUDIO, e, "Cannot play %s", _overlay.uri);
            _playDelegate.reset();
            releasePlayer();
        }
    }

    private void pausePlaying() {
        _wantsToPlay = false;
        // MediaPlayer only allows pause on a prepared player that is playing; otherwise clearing
        // _wantsToPlay is enough to stop a preparing player from starting.
        if (_player != null && _isPrepared && _player.isPlaying()) {
            _player.pause();
        }
        invalidate();
    }

    private void resetPlaying() {
        _wantsToPlay = false;
        // Clearing the saved position makes a player created later start at 0, not where an older
        // player was released.
        _resumePosition = 0;
        // An unprepared player is not sought; when it becomes prepared it starts at 0 anyway,
        // because _resumePosition is now 0.
        if (_player != null && _isPrepared) {
            if (_player.isPlaying()) {
                _player.pause();
            }
            _player.seekTo(0);
        }
        invalidate();
    }

    private void releasePlayer() {
        if (_player != null) {
            // Only a prepared player can report a position; if it is not prepared, the previously
            // saved value is kept.
            if (_isPrepared) {
                _resumePosition = _player.getCurrentPosition();
            }
            _player.release();
            _player = null;
            _isPrepared = false;
        }
    }

    /**
     * The view is going away: a sound that plays goes on in the background; otherwise the player
     * is released and a paused background sound gives up its notification.
     */
    private void onViewGone() {
        if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
            return;
        }
        // Clears the manager's background audio only if it still points to this view, so a sound
        // that has taken over is left alone.
        if (_mediaManager.getBackgroundAudioPlayable() == this) {
            _mediaManager.setBackgroundAudioPlayable(null);
            _mediaUtils.startBackgroundAudioService(this, UPDATE_NOTIFICATION);
        }
        releasePlayer();
    }

    // -------------------- AudioPlayable -------------------- //

    @Override
    public AudioOverlay getAudioOverlay() {
        return _overlay;
    }

    @Override
    public String getDisplayTitle() {
        String title = _article.getTitle();
        // Falls back to the overlay id when the article has no title.
        return title != null ? title : _overlay.id;
    }

    @Override
    public String getDisplaySubtext() {
        return _article.getAuthor();
    }

    @Override
    public long getDuration() {
        // Returns 0 until a player is prepared, including when none has been created.
        return (_player != null && _isPrepared) ? _player.getDuration() : 0;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    // -------------------- Gestures -------------------- //

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Consumes the down event, so this view handles the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            _lifecycleDelegate.manuallyStart();
            // A PLAYING sound pauses; every other state, whether paused, reset or never started,
            // plays.
            if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                _playDelegate.pause();
            } else {
                _playDelegate.play();
            }
            // Every tap dispatches a CLICK event, whether it played or paused, so click bindings
            // always fire.
            IBindableOverlayView.Event event = new IBindableOverlayView.Event();
            event.type = OnEventOverlayBinding.Type.CLICK;
            event.view = AudioOverlayView.this;
            _eventSignal.dispatch(event);
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The same listener serves both roles, since onSingleTapConfirmed is a double-tap listener
        // callback.
        return _gestureListener;
    }

    // -------------------- IOverlayActionTarget -------------------- //

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
        // Start, pause and stop map to play, pause and reset, so stop also rewinds; any other
        // action is only logged.
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            _playDelegate.reset();
        } else {
            DpsLog.w(DpsLogCategory.AUDIO, "Unhandled action %s", action);
        }
        // done is called for every action, handled or not, so the caller is always told the action
        // finished.
        delegate.done();
    }

    // -------------------- IBindableOverlayView -------------------- //

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        // no children
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        // no children
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean isBindingsSetupComplete) {
        // This view has no attributes that bindings can set, so a match is only logged.
        DpsLog.d(DpsLogCategory.AUDIO, "%s does not set %s", _overlay.id, binding.attributeToSet);
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    // -------------------- IOverlayView -------------------- //

    @Override
    public AudioOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Images are only held from NEAR onward, so earlier states cost 0; the check relies on the
        // declaration order of LifecycleState.
        if (state.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
            return 0;
        }
        int estimate = 0;
        // Sums the estimated sizes of the first play and pause images and skips any asset without
        // a size; if neither is sized, the result is 0 even when near.
        if (!_overlay.playAssets.isEmpty() && _overlay.playAssets.get(0).size != null) {
            estimate += _bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.playAssets.get(0).size.width,
                    _overlay.playAssets.get(0).size.height);
        }
        if (!_overlay.pauseAssets.isEmpty() && _overlay.pauseAssets.get(0).size != null) {
            estimate += _bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.pauseAssets.get(0).size.width,
                    _overlay.pauseAssets.get(0).size.height);
        }
        return estimate;
    }
}
