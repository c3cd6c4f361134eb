/*
 * Shows one web-content overlay of an article as a scalable web view. The constructor copies
 * display settings from the overlay data into the inherited web-view fields and builds an
 * analytics tracker and a lifecycle delegate. It then runs the base class's post-construction
 * setup and configures the inner view. setScalingFactor keeps a local scale ratio and applies it
 * to the inner view, while resizing its layout by the inverse ratio so the scaled content keeps
 * its first recorded footprint.
 */
package com.quaroria.jones.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import com.quaroria.jones.analytics.OverlayTracker;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.WebviewOverlay;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.content.IScalableContent;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory;
import com.quaroria.jones.content.overlays.IOverlayView;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView
        extends DpsAbstractWebView
        implements IScalableContent, IOverlayView
{
    private final WebviewOverlay _overlay;
    private final OverlayTracker _tracker;

    /**
     * Starts at 0, so the first setScalingFactor call with any nonzero ratio counts as a change.
     */
    private float _localScalingFactor;
    /**
     * Taken from the layout params the first time they hold a positive size, then reused as the
     * base for every inverse resize.
     */
    private int _origHeight;
    private int _origWidth;

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;


    public WebOverlayView(CollectionContext context,
                          CollectionElement collectionElement,
                          Article article,
                          WebviewOverlay overlayData,
                          SignalFactory signalFactory,
                          ThreadUtils threadUtils)
    {
        super(context, collectionElement, article, overlayData.id, article.isMigrated());

        _overlay = overlayData;
        _tracker = new OverlayTracker(overlayData, article, context.getCollectionElement());

        // These inherited settings are assigned from the overlay data before the delegate is
        // created and before postConstructInitialize runs.
        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlayData.autoStart, overlayData.autoStartDelay, _context, _backgroundExecutor, signalFactory, threadUtils);

        postConstructInitialize();

        if (_overlay.contentDescriptionForAutomation != null)
            _dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);

        // Puts the pivot at the top-left corner so setScaleX and setScaleY grow or shrink the view
        // from its origin instead of its centre.
        _dpsCordovaWebView.getView().setPivotX(0);
        _dpsCordovaWebView.getView().setPivotY(0);
    }


    public WebviewOverlay getArticleOverlay()
    {
        return _overlay;
    }


    @Override
    public void unloadContent()
    {
        super.unloadContent();
    }


    /*****
     * Overlay Interface methods
     *****/


    @Override
    public Overlay getData()
    {
        return _overlay;
    }


    @Override
    public Article getArticle()
    {
        // Assumes the content element held by the base class is an Article; any other type throws
        // ClassCastException.
        return (Article) _contentElement;
    }


    /**
     * The same tracker instance, created once in the constructor, is returned on every call.
     */
    public OverlayTracker getTracker()
    {
        return _tracker;
    }


    /******
     * IScalableContent
     ******/

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean fileZoom)
    {
    }


    @Override
    public void setScalingFactor(float baseScale,
                                 float newScale,
                                 Rect viewport,
                                 boolean isSet)
    {
        // Ratio example: baseScale 2.0 and newScale 3.0 give 1.5, and a repeated call with the
        // same ratio changes nothing.
        float OldScale = _localScalingFactor;
        _localScalingFactor = newScale / baseScale;
        // Skips rescaling and relayout when the ratio has not changed.
        if (Float.compare(_localScalingFactor, OldScale) != 0)
        {
            View thisView = _dpsCordovaWebView.getView();

            thisView.setScaleX(_localScalingFactor);
            thisView.setScaleY(_localScalingFactor);

            if (thisView.getLayoutParams() != null)
            {
                // Store off the first size dimensions. Only do this the first time in case scaling factory
                // comes in before size is known.
                if (_origHeight < 1)
                    _origHeight = thisView.getLayoutParams().height;

                if (_origWidth < 1)
                    _origWidth = thisView.getLayoutParams().width;

                // Inverse resize: an original size 300 high and 400 wide with a factor of 1.5
                // becomes 200 by 267, which scales back to about 300 by 400 on screen.
                thisView.getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                thisView.getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }
        }
    }
}
