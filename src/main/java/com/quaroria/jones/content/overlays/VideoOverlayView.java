/*
 * Shows one video overlay in a collection view, playing it inline through a CustomVideoView when
 * the model plays in context, otherwise handing it to FullscreenVideoActivity. Play, pause, reset
 * and release requests from the lifecycle delegate, overlay actions, taps, the control bar and
 * view-model signals go through _playDelegate, whose overrides post the matching private method to
 * the UI thread. Near or in view, the overlay subscribes to the view model's seek and playing
 * signals; leaving the far range or losing focus unloads the player. The view model is shared
 * state, and its two handlers ignore changes sent by this view's own player.
 */
package com.quaroria.jones.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.OverlayTracker;
import com.quaroria.jones.analytics.VideoOverlayTracker;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OverlayAction;
import com.quaroria.jones.articlemodel.PauseOverlayAction;
import com.quaroria.jones.articlemodel.StartOverlayAction;
import com.quaroria.jones.articlemodel.StopOverlayAction;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.collectionview.model.AbstractContentViewModel;
import com.quaroria.jones.collectionview.model.VideoOverlayViewModel;
import com.quaroria.jones.content.IPlayableContent;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.delegates.ContentPlayDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.delegates.IPlayable;
import com.quaroria.jones.content.overlays.binding.IOverlayActionTarget;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener, IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget {

    /**
     * These fields are package-private because the injector writes them from outside the class;
     * the constructor injects them before initView uses _viewFactory and before the lifecycle
     * delegate is given _executor.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ViewFactory _viewFactory;

    /**
     * Set only in initView and only when the model plays in context, so it stays null for video
     * that goes straight to fullscreen.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;

    /**
     * Keeps prepare and unload balanced: the two view-model handlers are added at most once and
     * removed only if they were added.
     */
    private boolean _listeningToViewModel = false;
    /**
     * The action delegate from the last start action; onFinishedPlaying completes it, while reset,
     * onError, a newer start action or a play not started by that action cancels it.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set by play and cleared by reset; it decides whether a tap toggles playback or controls
     * rather than starting play, and whether onReady seeks the player to the model's time.
     */
    private boolean _hasPlayedSinceLastReset = false;
    /**
     * True only while launchFullScreenActivity runs, so a release that runs during the hand-off
     * skips its stop tracking.
     */
    private boolean _launchingFullScreen = false;
    /**
     * Set only around the delegate call in a start action's posted runnable; play reads and clears
     * it on entry to tell action-driven starts apart.
     */
    private boolean _playRequestedByAction = false;

    private final CollectionContext _context;
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final VideoOverlayViewModel _videoViewModel;
    private final VideoOverlayTracker _tracker;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    /**
     * Order matters here: injection must come before initView and before the lifecycle delegate,
     * which are given injected fields, and the tracker is cast from the view model's tracker. The
     * closing play request for an already-playing model comes only after both delegates exist.
     */
    public VideoOverlayView(CollectionContext context, CollectionElement collectionElement, Article article, VideoOverlayViewModel videoViewModel, SignalFactory signalFactory) {
        super(context.getActivity());
        _context = context;
        _collectionElement = collectionElement;
        _article = article;
        _videoViewModel = videoViewModel;
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = (VideoOverlayTracker) _videoViewModel.getTracker();

        initView();

        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // The _playDelegate drives play/pause/reset/release/volume changes for this overlay.
        // Video that plays in context only starts once the delegate itself is allowed to play,
        // while video that does not play in context is always handed on (it goes fullscreen).
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                // For fullscreen-only video the request counts as taken even when the base
                // delegate refuses it. The view-level play still checks the lifecycle state
                // itself.
                if (super.play() || !_videoViewModel.model.playInContext) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
                    return true;
                }

                return false;
            }

            @Override
            public boolean pause() {
                // Only a pause the base delegate reports as handled reaches the view. The result
                // is passed back to callers such as onError, which unloads only on true.
                boolean handled = super.pause();

                if (handled) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                }

                return handled;
            }

            @Override
            public void release() {
                // Unlike pause and reset, release is forwarded to the view every time, after the
                // base delegate has run.
                super.release();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset() {
                // The view-level reset runs only when the base delegate handled the reset. That
                // reset also cancels any pending action delegate and rewinds the player.
                boolean handled = super.reset();

                if (handled) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
                }

                return handled;
            }

            @Override
            public boolean changeVolume(float volume) {
                // TODO: Add the ability for the CVC to pass this through

                boolean handled = super.changeVolume(volume);

                // Volume changes reach only the base delegate; nothing here touches the video
                // view's volume.
                return handled;
            }
        };

        // The model's autoStart flag and delay are handed to the lifecycle delegate, which decides
        // when onAutoStart fires.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _context.getOverlayBindingActionService(), _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _context, _executor, signalFactory) {
            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                VideoOverlayView.this.prepare();
            }

            @Override
            public void onInView() {
                super.onInView();

                // _prevState and _state come from the base delegate. The view is tracked only on a
                // real state change, so repeated onInView calls in the same state count once.
                if (_prevState != _state) {
                    _tracker.trackView();
                }

                VideoOverlayView.this.prepare();
            }

            @Override
            public void onAutoStart() {
                // Tracked as an automatic start before the play delegate is asked to play.
                _tracker.trackStart(true);
                VideoOverlayView.this.getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                VideoOverlayView.this.unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Unlike onExitFar, losing focus also resets the play delegate, which rewinds and
                // hides the inline video, before unloading.
                _playDelegate.reset();
                VideoOverlayView.this.unload();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL readiness whatever the player's actual state is.
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // While this overlay is playing, no visibility blocker is accepted.
                return (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) ? false : super.addVisibilityBlocker(blocker);
            }
        };

        // Picks up a view model that is already marked playing. The view-level play still acts
        // only once the lifecycle state is IN_VIEW.
        if (_videoViewModel.isPlaying()) {
            _playDelegate.play();
        }
    }

    /**
     * Sizes the layout to the model's bounds, inflates the overlay layout, and for in-context
     * video wires the player to the URI, its listeners and the control-bar signals. Without bounds
     * it only logs, nothing is inflated and the view fields stay null. The video container and
     * controls start invisible; playVideo and taps reveal them.
     */
    private void initView() {
        if (_videoViewModel.model.bounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");

        } else {
            LayoutParams params = new FrameLayout.LayoutParams(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height());
            setLayoutParams(params);

            _viewFactory.inflateVideoOverlayView(getContext(), this);

            _videoControls = (CustomVideoControls) dpsFindViewById(R.id.videoControls);

            if (_videoViewModel.model.playInContext) {
                _videoView = (CustomVideoView) dpsFindViewById(R.id.videoView);
                _videoView.setDataUri(_videoViewModel.model.uri);
                _videoView.addOnFinishedListener(this);
                _videoView.addOnReadyListener(this);
                _videoView.addOnErrorListener(this);
                _videoView.addOnPlayStateChangeListener(this);
                _videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));
                _videoControls.setCustomVideoView(_videoView);
                _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
                _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
                _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
            }

            _videoContainer = dpsFindViewById(R.id.videoContainer);
            _videoContainer.setVisibility(View.INVISIBLE);
            _videoControls.setVisibility(View.INVISIBLE);
        }
    }

    public View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Subscribes once, and only for in-context video; it is called each time the overlay comes
     * near or into view.
     */
    private void prepare() {
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }

    /**
     * Closes the player and drops the view-model subscriptions, so a far or unfocused overlay no
     * longer reacts to model changes. A later prepare subscribes again.
     */
    public void unload() {
        if (_videoViewModel.model.playInContext) {
            _videoView.close();

            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    // -------------------- Begin IPlayableContent -------------------- //

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Reports no memory cost for any lifecycle state.
        return 0;
    }

    // -------------------- End IPlayableContent -------------------- //

    private void play() {
        // The flag is read and cleared first, so it cannot carry over into a later play even when
        // the lifecycle check below fails.
        boolean requestedByAction = _playRequestedByAction;
        _playRequestedByAction = false;
        // Play requests that arrive while the overlay is not IN_VIEW are ignored, including
        // auto-start and view-model driven ones.
        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
            _tracker.trackStart(false);

            // The delegate is kept only when both requestedByAction and playInContext are true.
            // For example, an action start of fullscreen-only video is (true, false), so its
            // delegate is cancelled.
            if (_currentExecutionDelegate != null && !(requestedByAction && _videoViewModel.model.playInContext)) {
                // A pending action delegate is cancelled, not completed, when this play was not
                // started by that action or goes fullscreen, whose finish never reaches this view.
                _currentExecutionDelegate.cancel();
                _currentExecutionDelegate = null;
            }

            _hasPlayedSinceLastReset = true;
            // The lifecycle delegate is told of the start on both the inline and the fullscreen
            // path.
            _lifecycleDelegate.manuallyStart();

            if (_videoViewModel.model.playInContext) {
                playVideo();
            } else {
                launchFullScreenActivity();
            }
        }
    }

    /**
     * Stores the play state and seek position in the shared view model, registers the model with
     * the media manager as the fullscreen overlay, then starts FullscreenVideoActivity from the
     * current activity.
     */
    private void launchFullScreenActivity() {
        boolean autoplayFullscreenVideo = _videoViewModel.isPlaying();
        // This could also be _videoView.isPlaying().  However, the CVC may still be in a
        // prepared state even if the viewModel isn't in a _playing_ state.  When this happens,
        // we need to ensure we stop the video when we go fullscreen.

        if (_videoViewModel.model.playInContext) {
            // Only a prepared player's own state is trusted. For example, if the model says
            // playing but the player is PAUSED, the result is false and fullscreen opens paused.
            if (_videoView.isPrepared()) {
                autoplayFullscreenVideo = _videoView.getState() == CustomVideoView.State.PLAYING;
            }

            // In the case that we could be onscreen (inline), ensure we stop video before
            // transitioning.
            _videoView.pause();
        } else {
            // Video that doesn't play in context always starts once fullscreen.
            autoplayFullscreenVideo = true;
        }

        _launchingFullScreen = true;
        // Media focus is cleared before the hand-off, so this overlay no longer holds it once
        // fullscreen starts.
        _mediaManager.setFocusContent(null, null);

        // DispatchChange.NO stores the values without firing the view model's change signals, so
        // subscribed handlers do not react to this hand-off.
        _videoViewModel.setPlaying(
            autoplayFullscreenVideo,
            _videoView,
            AbstractContentViewModel.DispatchChange.NO
        );

        // The seek position is taken from the controls' seek bar rather than from the player.
        _videoViewModel.setSeekTime(
            _videoControls.getSeekBarProgress(),
            _videoView,
            AbstractContentViewModel.DispatchChange.NO
        );
        _mediaManager.setFullscreenVideoOverlay(_videoViewModel);

        Activity activity = MainApplication.getCurrentActivity();
        Intent intent = new Intent(activity, FullscreenVideoActivity.class);

        // REORDER_TO_FRONT brings an existing FullscreenVideoActivity to the front instead of
        // starting another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        _launchingFullScreen = false;
    }

    /**
     * Reveals the video container and starts the player. A resume is tracked from PAUSED and a
     * fresh start from any other prepared state; nothing is tracked while UNPREPARED, leaving that
     * to onReady.
     */
    private void playVideo() {
        _videoContainer.setVisibility(View.VISIBLE);

        if ( _videoView.getState() != CustomVideoView.State.UNPREPARED ) {
            if ( _videoView.getState() == CustomVideoView.State.PAUSED ) {
                _tracker.trackVideoResume(_videoView.getProgress());
            } else {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
        }

        _videoView.play();
    }

    /**
     * Always records playing=false with dispatch, so other subscribers see the pause. This view's
     * own handler ignores it because the sender is _videoView.
     */
    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }

        _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
    }

    /**
     * A stop is tracked only if the player got past UNPREPARED and no fullscreen hand-off is under
     * way; the player is then unprepared either way.
     */
    private void release() {
        if (_videoViewModel.model.playInContext) {
            if ((_videoView.getState() != CustomVideoView.State.UNPREPARED) && !_launchingFullScreen) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }

            _videoView.unprepare();
        }
    }

    /**
     * Returns the overlay to its initial state. The pending action delegate is cancelled rather
     * than completed, the played flag is cleared, and in-context video is rewound to 0 without
     * starting and hidden before the view model resets.
     */
    private void reset() {
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = false;

        if (_videoViewModel.model.playInContext) {

            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }

            _videoView.pause();
            _videoView.seekTo(0, false);

            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }

        _videoViewModel.reset();
    }

    // -------------------- Begin CustomVideoView Callbacks -------------------- //

    @Override
    public void onFinishedPlaying() {
        // Completes the stop tracking for in-context video when it reaches its end.
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }

        // The end position becomes the finished seek time, which the toggle and seek handlers
        // later compare against to recognise a finished video.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            // does a seek back to 0 inside
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }

        // This is the one path that completes, rather than cancels, the pending action delegate.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    // -------------------- End CustomVideoView Callbacks -------------------- //

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Called when the player becomes ready. It tracks a start if a READY player is already
     * playing, covering the start playVideo skipped while UNPREPARED, then lines the player up
     * with the model.
     */
    @Override
    public void onReady() {
        if (_videoViewModel.model.playInContext && (_videoView.getState() == CustomVideoView.State.READY)) {
            if (_videoView.isPlaying()) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
        }

        // If the user has already played this then we should allow our local CustomVideoView
        // playback to continue.  Otherwise, we should just continue to draw the latest model.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            // For example, with the model's seek time at 5000 and the player at 0 before any play
            // since the last reset, the player seeks to 5000.
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    /**
     * Start actions are ignored while in-context video is already playing. Otherwise any previous
     * delegate is cancelled and the new one kept until the video finishes. Pause and stop actions
     * complete their delegates at once. Other action types are left untouched.
     */
    @Override
    public void executeAction(OverlayAction overlayAction, final ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
        if (overlayAction instanceof StartOverlayAction) {
            if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {

                if (_currentExecutionDelegate != null) {
                    _currentExecutionDelegate.cancel();
                }

                // The ExecutionDelegate is marked done when our video finishes playing.
                _currentExecutionDelegate = delegate;

                // Posted to this view's message queue, so the play runs after the current
                // dispatch; the action flag is set only around the delegate call.
                post(new Runnable() {
                    @Override
                    public void run() {
                        _playRequestedByAction = true;
                        _playDelegate.play();
                        _playRequestedByAction = false;
                    }
                });
            }
        } else if (overlayAction instanceof PauseOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });
            // done is reported immediately, before the posted pause has run.
            delegate.done();
        } else if (overlayAction instanceof StopOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });
            delegate.done();
        }
    }

    /**
     * Handles the control bar's play and pause button. Any state other than PLAYING or PAUSED
     * throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState data) {
            switch (data) {
                case PLAYING:
                    // We need this seekTime sync because this is fired from the playbar, and
                    // playDelegate would skip the seek otherwise.
                    if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
                        // For example, with a finished seek time of 30000 and progress also at
                        // 30000, the player rewinds to 0 first, so the button restarts a finished
                        // video.
                        _videoView.seekTo(0, true);
                    }

                    _playDelegate.play();
                    break;

                case PAUSED:
                    _playDelegate.pause();
                    break;

                default:
                    throw new IllegalArgumentException("Unexpected play state: "+data);
            }
        }
    };

    /**
     * The fullscreen button hands off directly, bypassing the play delegate and its lifecycle
     * check.
     */
    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            launchFullScreenActivity();
        }
    };

    /**
     * When the player creates its media player, this overlay claims media focus in the media
     * manager, together with the collection's fragment.
     */
    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView data) {
            _mediaManager.setFocusContent(VideoOverlayView.this, _context.getFragment());
        }
    };

    /**
     * Applies seek changes from senders other than this view's own player.
     */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView sender) {
            if (sender != _videoView) {
                if ((_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
                    && _videoViewModel.model.hideWhenFinishedPlaying) {
                    // Playback has finished and the overlay hides then, so release and reset everything.
                    _playDelegate.reset();

                } else {
                    // Otherwise both the player and the seek bar move to the model's seek time.
                    int seekTime = _videoViewModel.getSeekTime();
                    _videoView.seekTo(seekTime, true);
                    _videoControls.setSeekBarProgress(seekTime);
                }
            }
        }
    };

    /**
     * Mirrors playing changes from other senders: it plays only when the model is playing and the
     * video is in context, and pauses in every other case.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            if (sender != _videoView) {
                if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
                    _playDelegate.play();
                } else {
                    _playDelegate.pause();
                }
            }
        }
    };

    /**
     * Both getters return the same listener, which handles both the gesture and the double-tap
     * callbacks.
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }


    /**
     * onDown stops visible controls from auto-hiding while a finger is down. onUp turns the hide
     * timer back on and returns false, so the up event is not consumed.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }
            return false;
        }

        // We cannot use the getLifecycleDelegate().getLifecycleState() filter on this override
        // method.  Since this gets called before our delegate flow begins playing (our delegate
        // is behaving politely), we need to ignore this check in the playInContext case.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // With allowPause false, in-context autostart video ignores taps by returning false.
            // Any other combination is logged as invalid authoring and then handled normally.
            if (!_videoViewModel.model.allowPause) {
                // Authoring sanity check
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            // Once in-context video has played, a tap toggles the controls when
            // showControlsByDefault is set, and toggles playback otherwise. Before that, or for
            // fullscreen-only video, a tap asks the delegate to play.
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {

                if (!_videoViewModel.model.allowPause) {
                    // Authoring sanity check
                    if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                        return false;
                    }
                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }

                if (_videoViewModel.model.showControlsByDefault) {
                    _tracker.trackStart(false);

                    // Toggle the controls
                    _videoControls.setVisibility(_videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    // Showing the controls also enables their hide timer.
                    if (_videoControls.getVisibility() == View.VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }

                } else {
                    // Toggle play
                    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause(); // must use IPlayable interface so the trackers pick up the change
                    } else {
                        _playDelegate.play(); // must use IPlayable interface so the trackers pick up the change
                    }
                }

            } else {
                // Start Playing
                _playDelegate.play();
            }

            return true;
        }
    };

    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Logs the MediaPlayer what and extra codes with the overlay id and cancels any pending action
     * delegate. Only if the delegate accepts the pause does it unload the player and rewind it to
     * 0 without playing.
     */
    @Override
    public void onError (MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        if (_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    /**
     * Routes play-state changes reported by the player through the delegate. A pause is tracked
     * only while the player still reports PLAYING, while a resume is tracked on every play change;
     * fullscreen-only video ignores these changes.
     */
    @Override
    public void onPlayStateChange(Playing playing) {
        if (_videoViewModel.model.playInContext) {

            if (playing == Playing.NO) {
                _playDelegate.pause(); // must use IPlayable interface so the trackers pick up the change

                if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                    _tracker.trackVideoPause(_videoView.getProgress());
                }

            } else {
                _playDelegate.play(); // must use IPlayable interface so the trackers pick up the change
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    /**
     * This acts only on API 16 with a playing video and the fullscreen flag set. For example,
     * visible = SYSTEM_UI_FLAG_FULLSCREEN passes the mask test, while visible = 0 does not.
     */
    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
        // On API 16, a playing video can freeze when the system UI goes fullscreen; invalidating it prevents this.
        if (Build.VERSION.SDK_INT == 16 && _videoView != null && _videoView.isPlaying() && (visible & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            // The invalidation is posted to this view's queue and runs 400 ms later, once the
            // system UI change has been dispatched.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
                    _videoView.invalidate();
                }
            }, 400L);
        }
    }
}
