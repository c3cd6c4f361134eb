/*
 * Ties the bitmap of one asset to how close the view is to the screen. Every lifecycle callback
 * goes through updateLoad, which checks the state against the type's load state (and, for viewport
 * renderers, checks the zoom) and then loads or unloads. load keeps at most one render in flight,
 * tracked by _pendingRender. The renderer's callback passes the bitmap to postBitmap, and onDraw
 * swaps it onto the canvas on the UI thread. A change of scaling or viewport marks the bitmap
 * stale and renders again while the old bitmap stays drawn. Fields shared with the renderer's
 * thread are guarded by the view's monitor, and a bitmap is released when it is replaced, arrives
 * too late or is unloaded.
 */
package com.quaroria.jones.content;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.RefCountedBitmap;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Draws one asset (a page or an image) from the bitmap its renderer makes. The bitmap is rendered
 * while the view is close enough to the screen for its content type (backgrounds from FAR,
 * foregrounds from NEAR, viewport layers only IN_VIEW and while zoomed) and released when it
 * moves farther away. The view is FULL ready while it holds a bitmap.
 * <p>
 * The view is laid out in article units. The scaling factors map those units to screen pixels
 * (the anchor one at rest, the current one while zoomed); the adjuster maps asset units to article
 * units, so a renderer draws asset.size * adjuster * scale pixels.
 */
public class AssetView extends View implements IContent, IScalableContent {

    @Inject ThreadUtils _threadUtils;
    @Inject BitmapUtils _bitmapUtils;
    @Inject MemoryManager _memoryManager;

    protected final CollectionContext _context;
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    /**
     * Chooses the load state and names the view in toString.
     */
    protected final LoadPriority.ContentType _contentType;

    /**
     * The anchor and current factors are equal at rest and differ only while zoomed; shouldLoad
     * relies on that difference for viewport layers.
     */
    protected float _anchorScalingFactor;
    protected float _scalingFactor;
    /**
     * Set only in the constructor; it turns asset units into view units.
     */
    protected float _scalingFactorAdjuster;

    /** The part of the view on screen while zoomed, in view units; empty when not known. */
    protected final Rect _currentViewport = new Rect();
    /** Where the canvas bitmap was last drawn. */
    protected final Rect _canvasBitmapRect = new Rect();

    /** Delivered by the renderer and not drawn yet; onDraw moves it to _canvasBitmap. */
    protected RefCountedBitmap _postedBitmap = null;
    /** The bitmap on screen. */
    protected RefCountedBitmap _canvasBitmap = null;

    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final IContentLifecycle.LifecycleState _loadState;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * True from load until unload. postBitmap drops any bitmap that arrives while it is false.
     */
    private boolean _isLoaded = false;
    /** The scaling or the viewport changed since the bitmap was rendered. */
    private boolean _isStale = false;
    /**
     * The callback of the render in flight, or null. Each callback compares itself with this
     * field, so a result from a cancelled or superseded render is released instead of drawn.
     */
    private RenderCallback _pendingRender = null;
    /** The scaling or the viewport changed without a re-render being requested. */
    private boolean _isScaleDeferred = false;

    /**
     * One shared runnable, so frequent redraw posts do not allocate.
     */
    private final Runnable _invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public AssetView(final CollectionContext context, final Asset asset, final AbstractRenderer renderer,
                     final LoadPriority.ContentType contentType, float anchorScale, float scalingFactorAdjuster,
                     final SignalFactory signalFactory) {
        super(context.getActivity());
        // Subclasses read their injected fields right after this constructor returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        _anchorScalingFactor = anchorScale;
        // Starts at rest with current equal to anchor, so a viewport layer stays unloaded until
        // the view is zoomed.
        _scalingFactor = anchorScale;
        _scalingFactorAdjuster = scalingFactorAdjuster;
        _loadState = getLoadState(contentType);

        // With no asset size, the renderer gets no window size from here. Example: an asset of
        // 1024 by 768 with an adjuster of 0.5 gets a 512 by 384 window.
        if (asset.size != null) {
            // The area the asset is fitted into, in view units.
            _renderer.setWindowSize(new Dimension(Math.round(asset.size.width * scalingFactorAdjuster),
                    Math.round(asset.size.height * scalingFactorAdjuster)));
        }

        // Every proximity change re-checks whether to load, while leaving the FAR range always
        // unloads, whatever the content type.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                updateLoad();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                updateLoad();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                updateLoad();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                updateLoad();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }
        };
    }

    /**
     * The farthest lifecycle state at which content of this type keeps its bitmap.
     */
    private static IContentLifecycle.LifecycleState getLoadState(LoadPriority.ContentType contentType) {
        // shouldLoad compares ordinals, so a type loads at this state and at every state with a
        // higher ordinal.
        switch (contentType) {
            case TILE_BACKGROUND:
            case OVERLAY_BACKGROUND:
                return IContentLifecycle.LifecycleState.FAR;
            case TILE_VIEWPORT:
            case OVERLAY_VIEWPORT:
                return IContentLifecycle.LifecycleState.IN_VIEW;
            default:
                return IContentLifecycle.LifecycleState.NEAR;
        }
    }

    private boolean shouldLoad() {
        // The order of LifecycleState's constants decides which states count as close enough.
        if (_lifecycleDelegate.getLifecycleState().ordinal() < _loadState.ordinal()) {
            return false;
        }
        // For a viewport layer, even a close enough state loads only while the view is zoomed and
        // a viewport is known.
        if (_renderer.isViewportScalable()) {
            // A viewport layer only adds detail while the view is zoomed.
            return _scalingFactor != _anchorScalingFactor && !_currentViewport.isEmpty();
        }
        return true;
    }

    private void updateLoad() {
        if (shouldLoad()) {
            load();
        } else {
            unload();
        }
    }

    /**
     * Synchronized because the render callback reads and clears the same fields on another thread.
     */
    private synchronized void load() {
        _isLoaded = true;
        // The priority is updated on every call, even when no new render starts, so a render in
        // flight follows the view's changing closeness.
        _renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        boolean hasBitmap = _canvasBitmap != null || _postedBitmap != null;
        // A new render starts only when none is in flight and the bitmap is missing or stale.
        // refresh cancels any render in flight first, so a stale bitmap always reaches this
        // branch.
        if (_pendingRender == null && (_isStale || !hasBitmap)) {
            _isStale = false;
            // An empty viewport goes to the renderer as null. Otherwise the renderer gets a copy,
            // so later changes to _currentViewport do not reach the running render.
            _renderer.setViewport(_currentViewport.isEmpty() ? null : new Rect(_currentViewport));
            _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            RenderCallback callback = new RenderCallback();
            // Stored before renderAsync, so even a callback that runs inside that call, on this
            // thread and re-entering the monitor, finds itself current.
            _pendingRender = callback;
            _renderer.renderAsync(callback);
            // A render that already finished clears the pending callback itself when its callback runs.
        }
    }

    private void unload() {
        synchronized (this) {
            // Nothing is held or pending, so the renderer unload, the ready-state change and the
            // redraw are all skipped.
            if (!_isLoaded && _pendingRender == null && _postedBitmap == null && _canvasBitmap == null) {
                return;
            }
            _isLoaded = false;
            _isStale = false;
            // Clearing the field first makes any result still delivered by the cancelled render
            // count as not current, so its callback releases it.
            if (_pendingRender != null) {
                _pendingRender = null;
                _renderer.cancel();
            }
            if (_postedBitmap != null) {
                _postedBitmap.release();
                _postedBitmap = null;
            }
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
        }
        // After the lock is released, the renderer drops its own resources and the view reports
        // that it is no longer ready.
        _renderer.unload();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        // invalidate is posted to the UI thread, so the cleared bitmap disappears from the screen.
        _threadUtils.runOnUiThread(_invalidateRunnable);
    }

    /**
     * Renders again for a new scaling factor or viewport, keeping the bitmap on screen until the
     * new one arrives.
     */
    private void refresh() {
        synchronized (this) {
            // The stale flag makes load render again even though a bitmap is held; the old bitmap
            // stays on screen until postBitmap replaces it. Cancelling the render in flight keeps
            // a result at the old scale from being drawn.
            _isStale = true;
            if (_pendingRender != null) {
                _pendingRender = null;
                _renderer.cancel();
            }
        }
        // This may unload instead: for example, a viewport layer whose zoom returned to rest drops
        // its bitmap here.
        updateLoad();
    }

    /**
     * Takes a bitmap from the renderer (on the renderer's thread); it is drawn from the next
     * onDraw. A bitmap that arrives after the view was unloaded is released.
     */
    protected synchronized void postBitmap(RefCountedBitmap bitmap) {
        if (!_isLoaded) {
            bitmap.release();
            return;
        }
        // A newer bitmap arriving before onDraw took the last one replaces it, and the undrawn
        // bitmap is released.
        if (_postedBitmap != null) {
            _postedBitmap.release();
        }
        _postedBitmap = bitmap;
        // FULL is reported once a bitmap is held, even before it is first drawn.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        _threadUtils.runOnUiThread(_invalidateRunnable);
    }

    private class RenderCallback implements FutureCallback<RefCountedBitmap> {
        @Override
        public void onSuccess(RefCountedBitmap bitmap) {
            boolean isCurrent;
            synchronized (AssetView.this) {
                // Whether the result is current is decided under the lock, and the bitmap is
                // handled outside it; postBitmap takes the lock again itself.
                isCurrent = _pendingRender == this;
                if (isCurrent) {
                    _pendingRender = null;
                }
            }
            // A null result leaves the view without a new bitmap; if it was current, nothing is
            // pending any more, so a later load starts another render.
            if (bitmap == null) {
                DpsLog.w(DpsLogCategory.RENDERER, "No bitmap rendered by %s", _renderer);
            } else if (isCurrent) {
                postBitmap(bitmap);
            } else {
                // A result that is no longer wanted is released at once.
                bitmap.release();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            synchronized (AssetView.this) {
                if (_pendingRender == this) {
                    _pendingRender = null;
                }
            }
            // Out-of-memory failures go to the memory manager together with the view's state.
            // Cancellations come from unload and refresh, so they are not logged.
            if (t instanceof OutOfMemoryError) {
                _memoryManager.onOutOfMemory(AssetView.this, _lifecycleDelegate.getLifecycleState());
            } else if (!(t instanceof CancellationException)) {
                DpsLog.w(DpsLogCategory.RENDERER, t, "Rendering failed: %s", _renderer);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Swapped under the lock because postBitmap may run at the same moment on the renderer's
        // thread. The previous canvas bitmap is released only once it is replaced.
        synchronized (this) {
            if (_postedBitmap != null) {
                if (_canvasBitmap != null) {
                    _canvasBitmap.release();
                }
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }
        }
        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            Rect drawRect = _canvasBitmap.getDrawRect();
            // A draw rect from the bitmap places it; otherwise the whole bitmap is stretched over
            // the whole view.
            if (drawRect != null && !drawRect.isEmpty()) {
                _canvasBitmapRect.set(drawRect);
            } else {
                _canvasBitmapRect.set(0, 0, getWidth(), getHeight());
            }
            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, _paint);
        }
    }

    // IScalableContent

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean reRender) {
        // A change to either factor counts.
        boolean changed = anchorScalingFactor != _anchorScalingFactor || currentScalingFactor != _scalingFactor;
        _anchorScalingFactor = anchorScalingFactor;
        _scalingFactor = currentScalingFactor;
        // The non-short-circuit | means setViewport always runs and stores the viewport. A change
        // deferred by an earlier call also counts as a change now.
        changed |= setViewport(viewport) | _isScaleDeferred;
        // With reRender false, the change is remembered. Example: a call with new factors and
        // reRender false, then a call with the same values and reRender true, still renders once.
        _isScaleDeferred = changed && !reRender;
        if (changed && reRender) {
            refresh();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animated) {
        // Other renderers store the new viewport without rendering again, since only a viewport
        // renderer draws from it.
        if (setViewport(viewport) && _renderer.isViewportScalable()) {
            refresh();
        }
    }

    private boolean setViewport(Rect viewport) {
        // Null is stored as an empty rect, which the rest of the class reads as "no viewport".
        Rect newViewport = viewport == null ? new Rect() : viewport;
        if (newViewport.equals(_currentViewport)) {
            return false;
        }
        _currentViewport.set(newViewport);
        return true;
    }

    // IContent

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Reports whether the type changed; the two-argument View.setLayerType, with no paint,
        // does the work.
        if (getLayerType() == layerType) {
            return false;
        }
        setLayerType(layerType, null);
        return true;
    }

    /**
     * The bytes of the bitmap held at the given state: a PDF page is rendered at its scaled size,
     * an image is decoded at its own size.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Zero when this state is too far for the type to hold a bitmap, for viewport layers
        // (which hold one only while zoomed), and for assets without a size.
        if (state.ordinal() < _loadState.ordinal() || _renderer.isViewportScalable() || _asset.size == null) {
            return 0;
        }
        // Example: a PDF page of 612 by 792 with an adjuster of 1.5 and an anchor of 2 is
        // estimated at 1836 by 2376 pixels, while an image of the same size stays at 612 by 792.
        float scale = _asset instanceof PdfAsset ? _scalingFactorAdjuster * _anchorScalingFactor : 1f;
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * scale),
                Math.round(_asset.size.height * scale));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + _asset + ", " + _contentType + ")";
    }
}
