/*
 * Draws one frame of an image sequence overlay, stretched over the whole view, and changes frames
 * by timed playback or by horizontal drags. The lifecycle delegate drives it. Near or in view
 * loads and decodes the current frame. Far, outside or exit-far pauses and frees both bitmaps,
 * unfocus stops, and autostart plays. Every frame change goes through requestFrame, which decodes
 * on the background executor into the back buffer and makes it the front buffer on the UI thread
 * in onFrameDecoded. Only one decode runs at a time, and requests made meanwhile collapse into one
 * pending frame.
 */
package com.quaroria.jones.content.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.ImageSequenceOverlay;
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
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.overlays.binding.IOverlayActionTarget;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Shows the images of an image sequence overlay one at a time: played at the overlay's frame rate
 * when started (by autostart or a start action), and turned frame by frame with a horizontal
 * swipe, a drag across the whole overlay turning through every frame once. Frames are decoded on
 * demand into two reused bitmaps (one shown, one being decoded), one decode at a time.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, IOverlayActionTarget,
        HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Injected by the application graph in the constructor, so they are null until that call has
     * run; the lifecycle delegate is built after it because it takes _executor and _signalFactory.
     */
    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    /**
     * Two decode slots indexed 0 and 1: _frontBuffer names the one drawn and 1 - _frontBuffer the
     * one decoded into. An entry is null until a decode fills it, and again after recycle.
     */
    private final android.graphics.BitmapFactory.Options[] _buffers = new android.graphics.BitmapFactory.Options[2];
    private int _frontBuffer = 0;
    /**
     * _isLoaded is true between load and unload. _isDecoding is true from the start of a
     * background decode until its result reaches the UI thread, and it keeps a second decode from
     * starting.
     */
    private boolean _isLoaded = false;
    private boolean _isDecoding = false;
    /** The frame to decode once the running decode ends; -1 for none. */
    private int _pendingFrame = -1;
    /** The frame asked for last (shown or being decoded). */
    private int _currentFrame = 0;

    private boolean _isPlaying = false;
    /**
     * Counts wraps past the last frame since play; step compares it with loopCount.
     */
    private int _loopsPlayed = 0;

    private final Rect _drawRect = new Rect();
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ImageSequenceOverlayView(CollectionContext context, CollectionElement collectionElement, Article article,
                                    ImageSequenceOverlay overlay, BitmapUtils bitmapUtils) {
        super(context.getActivity());
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Each lifecycle callback lets the base delegate update first, then loads, frees or stops
        // the frames.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(),
                overlay.autoStart, overlay.autoStartDelay, context, _executor, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                load();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                load();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                unload();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stop();
            }

            @Override
            public void onAutoStart() {
                // Play is moved onto the UI thread, where all frame and playback fields are
                // changed.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play();
                    }
                });
            }
        };
    }

    // -------------------- Frames -------------------- //

    private void load() {
        // Loads once per load/unload cycle and only when there is at least one asset. It decodes
        // whatever frame was asked for last, so a frame picked while unloaded is kept.
        if (!_isLoaded && !_overlay.assets.isEmpty()) {
            _isLoaded = true;
            requestFrame(_currentFrame);
        }
    }

    private void unload() {
        // Playback is paused first so no step keeps asking for frames once the bitmaps are gone;
        // clearing _pendingFrame drops a request queued behind a running decode.
        pause();
        if (_isLoaded) {
            _isLoaded = false;
            _pendingFrame = -1;
            recycle(_frontBuffer);
            // The other buffer may be in use by a decode; it is recycled when the decode ends.
            if (!_isDecoding) {
                recycle(1 - _frontBuffer);
            }
            // The ready state goes back to NONE while nothing is shown; the next decoded frame
            // sets it to FULL again.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            invalidate();
        }
    }

    /**
     * Frees the bitmap held in a slot's options and empties the slot, so the next decode into that
     * slot is handed null options.
     */
    private void recycle(int buffer) {
        android.graphics.BitmapFactory.Options options = _buffers[buffer];
        if (options != null && options.inBitmap != null) {
            options.inBitmap.recycle();
        }
        _buffers[buffer] = null;
    }

    /**
     * Shows the frame once it is decoded; while another decode runs only the latest request waits.
     */
    private void requestFrame(int frame) {
        // The frame is recorded even when nothing is loaded, so load decodes it later. While a
        // decode runs only the newest request is kept: asking for 3, 4 and 5 during one decode
        // decodes 5 next and never 3 or 4.
        _currentFrame = frame;
        if (!_isLoaded) {
            return;
        }
        if (_isDecoding) {
            _pendingFrame = frame;
            return;
        }
        _isDecoding = true;
        // Decodes into the slot not on screen, so the shown frame stays drawable until the new one
        // is ready. The lifecycle state is read here on the UI thread and handed to the background
        // decode.
        final int backBuffer = 1 - _frontBuffer;
        final android.graphics.BitmapFactory.Options options = _buffers[backBuffer];
        final Asset asset = _overlay.assets.get(frame);
        final IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final android.graphics.BitmapFactory.Options decoded =
                        _bitmapFactory.decodeAssetWithoutBitmapPool(_overlay, state, asset, options);
                // The result goes back to the UI thread, where all buffer fields are changed.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFrameDecoded(backBuffer, decoded);
                    }
                });
            }
        });
    }

    private void onFrameDecoded(int buffer, android.graphics.BitmapFactory.Options decoded) {
        // The options are stored even when decoding failed. If unload ran meanwhile, the new
        // bitmap is freed here, because unload skipped this slot while it was being decoded.
        _isDecoding = false;
        _buffers[buffer] = decoded;
        if (!_isLoaded) {
            recycle(buffer);
            return;
        }
        // Only a decoded bitmap becomes the front buffer; when decoding fails the previous frame
        // stays on screen.
        if (decoded.inBitmap != null) {
            _frontBuffer = buffer;
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            invalidate();
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Could not decode frame %d of %s", _currentFrame, _overlay.id);
        }
        // A frame asked for during the decode starts the next decode now.
        if (_pendingFrame >= 0) {
            int frame = _pendingFrame;
            _pendingFrame = -1;
            requestFrame(frame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is scaled to the view's full size. Nothing is drawn while the front slot is
        // empty or its bitmap is recycled.
        android.graphics.BitmapFactory.Options front = _buffers[_frontBuffer];
        Bitmap bitmap = front == null ? null : front.inBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            _drawRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, null, _drawRect, _paint);
        }
    }

    // -------------------- Playing -------------------- //

    private final Runnable _stepRunnable = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    /**
     * Milliseconds per frame, from the frame rate clamped to at least 1: 24 fps gives 1000 / 24 =
     * 41 ms, and 0 fps gives 1000 ms.
     */
    private int getFrameDuration() {
        return 1000 / Math.max(1, _overlay.framesPerSecond);
    }

    /**
     * Plays from the frame shown; the sequence plays loopCount times (forever when negative) and
     * stops on its last frame.
     */
    void play() {
        // Needs at least two frames. When the last frame is current, as after a finished run,
        // playback restarts from frame 0; otherwise it goes on from the frame shown.
        if (!_isPlaying && _overlay.assets.size() > 1) {
            _isPlaying = true;
            _loopsPlayed = 0;
            if (_currentFrame >= _overlay.assets.size() - 1) {
                requestFrame(0);
            }
            _threadUtils.postOnUiThread(_stepRunnable, getFrameDuration(), true);
        }
    }

    void pause() {
        if (_isPlaying) {
            _isPlaying = false;
            _threadUtils.removeUiThreadRunnable(_stepRunnable);
        }
    }

    void stop() {
        pause();
        requestFrame(0);
    }

    /**
     * Moves one frame per tick and posts itself again. Each wrap past the last frame counts a
     * loop. With 3 frames and loopCount 2 it shows 0,1,2,0,1,2 and pauses on 2 when the second
     * wrap is counted. loopCount 0 pauses at the first wrap, and a negative loopCount never
     * pauses.
     */
    private void step() {
        if (!_isPlaying) {
            return;
        }
        int next = _currentFrame + 1;
        if (next >= _overlay.assets.size()) {
            _loopsPlayed++;
            if (_overlay.loopCount >= 0 && _loopsPlayed >= _overlay.loopCount) {
                pause();
                return;
            }
            next = 0;
        }
        requestFrame(next);
        _threadUtils.postOnUiThread(_stepRunnable, getFrameDuration(), true);
    }

    // -------------------- Swiping -------------------- //

    private boolean _isSwiping = false;
    private boolean _isSwipeDeclined = false;
    private int _swipeStartFrame = 0;
    private float _swipeDistance = 0f;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Resets the swipe fields for each new gesture. Returns true only when swiping is
            // enabled and there are at least two frames.
            _isSwiping = false;
            _isSwipeDeclined = false;
            _swipeDistance = 0f;
            return _overlay.swipeEnabled && _overlay.assets.size() > 1;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
            // The first scroll of a gesture decides. A move that is not more horizontal than
            // vertical declines the whole gesture until the next onDown. Taking the swipe pauses
            // playback and remembers the frame to count from. Only the horizontal part goes into
            // delta and consumed.
            if (!_overlay.swipeEnabled || _isSwipeDeclined) {
                return null;
            }
            if (!_isSwiping) {
                if (Math.abs(scroll.x) <= Math.abs(scroll.y)) {
                    _isSwipeDeclined = true;
                    return null;
                }
                _isSwiping = true;
                _swipeStartFrame = _currentFrame;
                pause();
            }
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.delta = new OnGestureListener.Vector2D(scroll.x, 0);
            descriptor.consumed = new OnGestureListener.Vector2D(scroll.x, 0);
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D scroll, OnGestureListener.Vector2D absolute,
                                                   OnGestureListener.ScrollDescriptor scrollDescriptor) {
            // The frame follows the total drag: one frame per width/count pixels (at least 1),
            // counted from the start frame and wrapped both ways. With width 400 and 10 frames
            // that is 40 px each. From frame 8, +100 px gives (8 + 2) % 10 = 0, and -400 px gives
            // (8 - 10) % 10 = -2, then 8.
            _swipeDistance += scroll.x;
            int count = _overlay.assets.size();
            float pixelsPerFrame = Math.max(1f, getWidth() / (float) count);
            int frame = (_swipeStartFrame + (int) (_swipeDistance / pixelsPerFrame)) % count;
            if (frame < 0) {
                frame += count;
            }
            // Only a changed frame is requested, so small moves within one frame start no decode.
            if (frame != _currentFrame) {
                requestFrame(frame);
            }
            return new OnGestureListener.Vector2D(scroll.x, 0);
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // Returns false for a gesture that never turned into a swipe.
            boolean wasSwiping = _isSwiping;
            _isSwiping = false;
            return wasSwiping;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // -------------------- IOverlayActionTarget -------------------- //

    @Override
    public void executeAction(final OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
        // The action runs on the UI thread, but done is reported at once, before play, pause or
        // stop has run. Other action types are only logged.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof StartOverlayAction) {
                    play();
                } else if (action instanceof PauseOverlayAction) {
                    pause();
                } else if (action instanceof StopOverlayAction) {
                    stop();
                } else {
                    DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
                }
            }
        });
        delegate.done();
    }

    // -------------------- IOverlayView -------------------- //

    @Override
    public ImageSequenceOverlay getData() {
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
        // No layer type is applied; this always reports false.
        return false;
    }

    /**
     * Two frames are held while the overlay is near or in view.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Zero when the state comes before NEAR in the lifecycle order, when there are no assets,
        // or when the first asset has no size. Otherwise it is two bitmaps the size of the first
        // asset, matching the front and back slots, as if every frame were that large.
        if (state.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal() || _overlay.assets.isEmpty()) {
            return 0;
        }
        Asset first = _overlay.assets.get(0);
        if (first.size == null) {
            return 0;
        }
        return 2 * _bitmapUtils.getEstimatedBitmapSizeInBytes(first.size.width, first.size.height);
    }
}
