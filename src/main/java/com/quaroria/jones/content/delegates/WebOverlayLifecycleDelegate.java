/*
 * Drives a web overlay's web view from the lifecycle transitions, focus changes and auto-start
 * callbacks of OverlayLifecycleDelegate. Content loads eagerly in NEAR and IN_VIEW only when
 * auto-start is on with a zero delay; with a delay, loading waits for onAutoStart. OUTSIDE unloads
 * the content, and EXIT_FAR resets auto-start and releases the web view. Appear and disappear
 * events follow the same rules as for HTML assets, and leaving view also hides the soft keyboard.
 * All load, unload and release work goes through postExclusively onto the UI thread, where a newer
 * load or unload request replaces one still pending.
 */
package com.quaroria.jones.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.overlays.OverlayLifecycleDelegate;
import com.quaroria.jones.content.overlays.web.WebOverlayView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle {
    private final WebOverlayView _webOverlayView;
    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;
    private final ThreadUtils _threadUtils;
    /**
     * Makes the cancel-then-post sequence in postExclusively atomic.
     */
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
            _webOverlayView.releaseWebView();
        }
    };

    /**
     * Package scoped, use the factory to create this.
     */
    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
            boolean shouldAutoStart, int autoStartDelay, CollectionContext context,
            Executor executor, SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(webOverlayView, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
        _webOverlayView = webOverlayView;
        // Kept here as well as passed to super because they decide whether this class loads
        // eagerly or waits for onAutoStart.
        _shouldAutoStart = shouldAutoStart;
        _autoStartDelay = autoStartDelay;
        _threadUtils = threadUtils;
    }

    @Override
    public void onAutoStart() {
        super.onAutoStart();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", getClass().getSimpleName(), hashCode());

        // super.onAutoStart runs first; loading happens only when auto-start is configured.
        if (_shouldAutoStart) {
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart() {
        // Auto-start requires IN_VIEW, focus, and no blocker other than the overlay view itself.
        // Blockers {overlay view} allow it, while {overlay view, another object} do not.
        return _state == IContentLifecycle.LifecycleState.IN_VIEW
                && _isFocused
                && (_visibilityBlockers.isEmpty()
                        || (_visibilityBlockers.size() == 1
                                && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());

        // With auto-start delayed or off, nothing loads here; the content is marked FULL instead,
        // so ready-to-display handlers fire without waiting for the page.
        if (_shouldAutoStart && _autoStartDelay == 0) {
            if (!_webOverlayView.hasLoadCompleted()) {
                loadContent();
            } else {
                _webOverlayView.dispatchOnAppear();
            }
        } else {
            setReadyState(IContentLifecycle.ReadyState.FULL);
        }
    }

    @Override
    public void onExitInView() {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());

        // Disappear is sent only for a page that finished loading.
        if (_webOverlayView.hasLoadCompleted()) {
            _webOverlayView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        // Captured before super.onNear overwrites _state, so the state being left is still known.
        IContentLifecycle.LifecycleState origState = _state;
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());

        // Only IN_VIEW has a higher ordinal than NEAR, so the keyboard is hidden and focus cleared
        // when moving from IN_VIEW to NEAR, not when moving from FAR to NEAR.
        if (origState.ordinal() > IContentLifecycle.LifecycleState.NEAR.ordinal()) {
            // Hide keyboard and clear focus when leaving the view
            InputMethodManager imm = (InputMethodManager)_webOverlayView.getView().getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
            _webOverlayView.getView().clearFocus();
        }

        // Preloads in NEAR only for immediate auto-start; delayed overlays wait for onAutoStart.
        if (_shouldAutoStart && _autoStartDelay == 0 && !_webOverlayView.hasLoadCompleted()) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        IContentLifecycle.LifecycleState origState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());

        // Unloads only when coming from FAR, NEAR or IN_VIEW. A repeated OUTSIDE, or EXIT_FAR
        // followed by OUTSIDE, posts nothing.
        if (origState.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }

        // Auto-start is reset on every move to OUTSIDE, whether or not an unload was posted.
        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());

        // Auto-start is reset before the release is posted.
        resetAutoStart();
        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());

        // Losing focus while in view counts as disappearing for a loaded page.
        if (_state == IContentLifecycle.LifecycleState.IN_VIEW && _webOverlayView.hasLoadCompleted()) {
            _webOverlayView.dispatchOnDisappear();
        }

        // The reload is forced only for immediate auto-start overlays still in the window. A NEAR
        // overlay with a 500 ms delay unloads instead.
        if (_state.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal()
                && _shouldAutoStart && _autoStartDelay == 0) {
            // Still within the window: force a reload on the next load instead of unloading now
            _webOverlayView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished() {
        // A page that finishes after leaving view gets no appear event.
        if (_state == IContentLifecycle.LifecycleState.IN_VIEW) {
            _webOverlayView.dispatchOnAppear();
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
     * Cancels a pending load or unload before posting, so only the newest of the two runs. A
     * release already posted is not cancelled.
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
