/*
 * Drives an HTML asset's web view from the lifecycle transitions of the base delegate. NEAR and
 * IN_VIEW load the content if it has not finished loading, OUTSIDE unloads it, and EXIT_FAR
 * unloads it and releases the web view. Appear and disappear events are sent to the page when it
 * enters or leaves view after loading, and from onPageFinished if it finishes loading while in
 * view. All load, unload and release work is posted to the UI thread through postExclusively, so a
 * newer load or unload request replaces one that has not yet run.
 */
package com.quaroria.jones.content.delegates;

import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.HtmlAssetView;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {
    private final HtmlAssetView _htmlAssetView;
    private final ThreadUtils _threadUtils;
    /**
     * Makes the cancel-then-post sequence in postExclusively atomic when transitions arrive from
     * more than one thread.
     */
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
    };

    /**
     * Unloads before releasing the web view.
     */
    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
            _htmlAssetView.releaseWebView();
        }
    };

    /**
     * Package scoped, use the factory to create this.
     */
    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType,
            SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
        _threadUtils = threadUtils;
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());

        // If the page has already loaded, appear is sent immediately; otherwise it is sent later
        // by onPageFinished once loading ends while still IN_VIEW.
        if (!_htmlAssetView.hasLoadCompleted()) {
            loadContent();
        } else {
            _htmlAssetView.dispatchOnAppear();
        }
    }

    @Override
    public void onExitInView() {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());

        // Nothing is sent for a page that never finished loading, since it never received an
        // appear event.
        if (_htmlAssetView.hasLoadCompleted()) {
            _htmlAssetView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());

        // Loading starts in NEAR so the page can be ready before it scrolls into view.
        if (!_htmlAssetView.hasLoadCompleted()) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());

        // Unloads on every move to OUTSIDE, whatever the previous state was.
        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());

        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());

        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            // Still within the window: force a reload on the next load instead of unloading now
            _htmlAssetView.forceNextReload();
        } else {
            unloadContent();
        }
    }
    
    @Override
    public void onPageFinished() {
        // A page that finishes loading after the content has left view gets no appear event.
        if (_state == LifecycleState.IN_VIEW) {
            _htmlAssetView.dispatchOnAppear();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);
    }

    /**
     * Cancels any pending load and unload before posting, so only the latest request of the two
     * runs. For example, onNear followed quickly by onOutside drops the queued load and posts only
     * the unload. The release runnable is not in the cancel list, so it stays queued once posted.
     */
    private void postExclusively(Runnable exclusiveRunnable) {
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0L, true);
        }
    }

    private void removeSupercededCallbacks() {
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
