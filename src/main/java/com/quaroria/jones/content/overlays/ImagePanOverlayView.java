/*
 * Shows an image or PDF asset that can be panned and, when the asset is large enough, zoomed
 * within the overlay's bounds. The constructor injects its factories and builds the content, a
 * single AssetView for raster assets or a crossfade between a full-asset view and a
 * viewport-rendered view for PDFs. It places that content in a ScrollView2D with scale limits
 * derived from container and asset size and works out the initial scroll position. The overlay
 * starts disabled with the content hidden and gestures locked. A single tap enables it, and a
 * double tap or loss of focus disables it again and resets the scroll and scale.
 */
package com.quaroria.jones.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.ImagePanOverlay;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.RasterAsset;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.AssetView;
import com.quaroria.jones.content.CrossfadeView;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.content.RendererFactory;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {

    @Inject ViewFactory _viewFactory;
    @Inject RendererFactory _rendererFactory;

    private final Article _article;
    private final CollectionElement _collectionElement;
    private final ImagePanOverlay _overlay;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final IContent _contentView;
    private final ScrollView2D _scrollView;

    private final boolean _scalingEnabled;
    private final int _initialScrollX;
    private final int _initialScrollY;

    public ImagePanOverlayView(final CollectionContext context, final CollectionElement collectionElement, final Article article,
                               final ImagePanOverlay imagePanOverlay, final float anchorScalingFactor, final SignalFactory signals) {

        if (context == null || article == null || imagePanOverlay == null) {
            throw new IllegalArgumentException("Context, article, and overlay must not be null");
        }

        // Must come before the factory fields are used below, since both are null until injection
        // fills them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _article = article;
        _overlay = imagePanOverlay;

        final Rect initialViewport;
        // Without an initial viewport the whole asset is treated as the starting view.
        if (_overlay.initialViewport == null) {
            initialViewport = new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height);
        } else {
            initialViewport = _overlay.initialViewport;
        }

        if (_overlay.asset instanceof RasterAsset) {
            _contentView = new AssetView(context, _overlay.asset, _rendererFactory.rendererForAsset(article, _overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScalingFactor, 1f, signals);
        } else if (_overlay.asset instanceof PdfAsset) {
            final AssetView foreground = new AssetView(context, _overlay.asset, _rendererFactory.rendererForAsset(article, _overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScalingFactor, 1f, signals);
            final AssetView viewport = new AssetView(context, _overlay.asset,  _rendererFactory.rendererForPdfAsset( article, (PdfAsset)_overlay.asset, true, null), LoadPriority.ContentType.OVERLAY_VIEWPORT, anchorScalingFactor,1f,signals);
            _contentView = new CrossfadeView(context.getActivity(), LoadPriority.ContentType.OVERLAY, null, foreground, viewport, signals, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);
        }

        // Each visibility callback runs the base handling and then forwards the same event to the
        // content view's delegate. onFocus is not forwarded, onUnfocus disables the overlay, and
        // the ready state is always FULL.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signals) {
            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int direction, WindowLocation windowLocation) {
                super.onNear(direction, windowLocation);
                _contentView.getLifecycleDelegate().onNear(direction, windowLocation);
            }

            @Override
            public void onFar(int direction, WindowLocation windowLocation) {
                super.onFar(direction, windowLocation);
                _contentView.getLifecycleDelegate().onFar(direction, windowLocation);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        final float containerWidth = _overlay.bounds.width();
        final float containerHeight = _overlay.bounds.height();
        // Chunk counts give how many container-sized pieces the asset spans, e.g. an asset 2000
        // wide in a container 500 wide gives 4.0; snapping is off, so they only size the
        // scrollable area.
        final float horizontalChunkCount = _overlay.asset.size.width / containerWidth;
        final float verticalChunkCount = _overlay.asset.size.height / containerHeight;
        _scrollView.setDimensionsOfScrollableContent(
                ScrollView2D.SnappingType.NONE,  _overlay.bounds.width(), horizontalChunkCount,
                _overlay.bounds.height(), verticalChunkCount, false);

        // Determine scaling based on container and asset dimensions.
        final float minScale = Math.min(Math.max(
                containerWidth / _overlay.asset.size.width, containerHeight / _overlay.asset.size.height), 1);
        // minScale is the larger of the two container/asset ratios, capped at 1, so at the
        // smallest zoom the asset still covers the container in both directions; e.g. container
        // 500x400 and asset 2000x800 give max(0.25, 0.5) = 0.5. A maxScale of 1 keeps zoom from
        // going past the asset's native size.
        final float maxScale = 1;

        // if the viewport bounds rect provided in the overlay are very small, the scroll view will try and zoom to fill them
        final float scaleToFillViewport = Math.max(containerWidth / initialViewport.width(), containerHeight / initialViewport.height());
        // Clamped to [minScale, 1], e.g. a 1000x800 viewport in a 500x400 container gives 0.5 and
        // stays 0.5 with minScale 0.5, while a 250x200 viewport gives 2 and is cut to 1.
        final float initialScale = Math.min(Math.max(scaleToFillViewport, minScale), maxScale);

        _scrollView.addView(_contentView.getView(), 0,
                new RelativeLayout.LayoutParams(_overlay.asset.size.width, _overlay.asset.size.height));

        // minScale reaches 1 whenever the container is at least as wide or as tall as the asset;
        // the limits then coincide and zooming stays off.
        _scalingEnabled = minScale != maxScale;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScale, maxScale, initialScale, true);
        _scrollView.setDoubletapEnabled(false);


        //Here we use the anchor point to set the initial scroll pos
        _initialScrollX = (int) (initialViewport.left + _overlay.anchorPoint.x * containerWidth * (initialScale - 1));
        // Both offsets move the viewport origin by the anchor fraction of the container size times
        // (initialScale - 1), so a scale of 1 adds nothing. E.g. left 100, anchor x 0.5, container
        // 500 and scale 0.5 give 100 - 125 = -25. These values are reused each time the overlay is
        // disabled.
        _initialScrollY = (int) (initialViewport.top + _overlay.anchorPoint.y * containerHeight * (initialScale - 1));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // A single tap acts only while the content is hidden and a double tap only while it is
        // shown; returning true consumes the gesture, and false lets it pass on.
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                    return true;
                }
                return false;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                    return true;
                }
                return false;
            }
        });

        // The overlay starts disabled, so the content stays hidden until the first single tap.
        setOverlayEnabled(false);
    }

    /**
     * Enabling restores scaling only if the limits allowed it at construction. Disabling hides and
     * locks the content, resets the scale, finishes any running animation, and then scrolls back
     * to the initial position.
     */
    private void setOverlayEnabled(final boolean enabled) {
        if (enabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);

        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	/**
	 * Layer type and memory estimate come from the content view alone; the scroll view wrapping it
	 * adds nothing to either.
	 */
	@Override
	public boolean setLayerType(int layerType) {
		return _contentView.setLayerType(layerType);
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return _contentView.getMemoryEstimate(state);
	}

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
