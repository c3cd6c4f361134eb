/*
 * Hosts an HTML article in a web view, saves and restores its vertical scroll position, and lets
 * edge swipes reach the drawer. The constructor sets the URI, anchor and display flags and builds
 * a lifecycle delegate from the injected factory. It then restores the saved scroll unless a named
 * anchor will position the page. onScrollChanged writes each new position to the collection
 * element as an offset divided by the current scale, and scrollToLastSavedPosition reads it back
 * and multiplies by the stored scale.
 */
package com.quaroria.jones.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;

import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.collectionview.view.CollectionDrawerLayout;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ArticleScrollPosition;
import com.quaroria.jones.model.ScrollPosition;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.CalledFromWrongThreadException;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView {
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject ThreadUtils _threadUtils;

    /**
     * Set on each ACTION_DOWN and kept for every later event of that gesture, so a swipe that
     * starts at the edge stays rejected after it moves away from it.
     */
    private boolean _forceRejectGesture = false;
    private final LoadPriority.ContentType _contentType;
    private final CollectionElement _collectionElement;

    public HtmlAssetView(CollectionContext collectionContext, CollectionElement data, Uri uri, LoadPriority.ContentType type, String namedAnchor, SignalFactory signalFactory, boolean responsive) {
        super(collectionContext, data, data.getContentElement(), "HTMLArticle", responsive);
        // Checked only after the parent constructor has run, because super must come first; a null
        // URI fails before any of this class's fields are assigned.
        if (uri == null) throw new IllegalArgumentException("Uri is null");
        _contentType = type;
        _namedAnchor.set(namedAnchor);
        _uri = uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // The injected factory and thread utils are read here inside the constructor, so they must
        // already be populated when this line runs.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory, _threadUtils);
        _collectionElement = data;

        postConstructInitialize();

        getView().setContentDescription(data.getContentElement().getTitle());

        // If we have a named anchor, we want to rely on that for scrolling.
        if (_namedAnchor.get() == null) {
            scrollToLastSavedPosition();
        }
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchorId) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
        String script = "window.location.hash=\"" + namedAnchorId + "\";";

        // Before KitKat the hash is changed by running script in the loaded page; from KitKat on
        // the anchor is stored and the content is reloaded instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:" + script);
        } else {
            _namedAnchor.set(namedAnchorId);
            reloadContent();
        }
    }

    @Override public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if ((l != oldl || t != oldt) && _hasLoadRequested &&  _collectionElement != null) {
            // Divides the raw scroll by the current scale so the saved offset does not depend on
            // zoom: t = 300 at scale 1.5 stores 200.
            float pixelOffset = t / getWebViewClient().getScaleFactor();

            // Pairs the offset with the initial scale factor, which scrollToLastSavedPosition
            // multiplies back in.
            ScrollPosition scrollPosition = new ArticleScrollPosition((int)pixelOffset, getWebViewClient().getInitialScaleFactor());
            _collectionElement.setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
            DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t, scrollPosition);
        }
    }

    @Override public boolean rejectOnTouchEvent(MotionEvent event) {
        // A gesture that starts near the left edge is rejected here so that it opens the drawer
        // instead of being handled by the web view. Other gestures are handled normally.

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD) {
                _forceRejectGesture = true;
            } else {
                _forceRejectGesture = false;
            }
        }
        return _forceRejectGesture;
    }

    public void scrollToLastSavedPosition() {
        // The cast expects the stored position to be an ArticleScrollPosition, the type
        // onScrollChanged writes; a null position means nothing is restored.
        ArticleScrollPosition position = (ArticleScrollPosition) _collectionElement.getScrollPosition();
        if (position != null) {
            int pixelOffset = position.getPixelOffset();
            float scaleFactor = position.getScaleFactor();

            if (Float.isNaN(scaleFactor)) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "scaleFactor should not be NaN.");
            }

            // Example: offset 200 with scale factor 1.5 scrolls to 300, and the cast drops any
            // fraction.
            int scrollToY = (int) (pixelOffset * scaleFactor);
            DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", scrollToY, scaleFactor, pixelOffset);
            scrollTo(0, scrollToY);
        }
    }
}
