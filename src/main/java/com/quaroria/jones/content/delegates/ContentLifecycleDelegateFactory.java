/*
 * A singleton, injectable factory for the HTML asset and web overlay lifecycle delegates. Both
 * delegate constructors are package-scoped, so code outside this package has to create them
 * through these methods. Each method passes its arguments straight to the matching constructor and
 * returns a new delegate on every call, without caching.
 */
package com.quaroria.jones.content.delegates;

import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.content.HtmlAssetView;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.content.overlays.web.WebOverlayView;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory {
    
    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
            LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils) {
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory, threadUtils);
    }

    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
            boolean shouldAutoStart, int autoStartDelay, CollectionContext context, Executor executor,
            SignalFactory signalFactory, ThreadUtils threadUtils) {
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay, context, executor,
                signalFactory, threadUtils);
    }
}
