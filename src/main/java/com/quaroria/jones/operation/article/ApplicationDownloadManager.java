/*
 * Keeps a stack of fragment-level entity download managers so that only the most recently added
 * one runs. Each earlier manager is paused with a download blocker keyed on this object and
 * resumed when the manager above it is removed. The top manager's has-downloads signal feeds one
 * handler that records whether the caching window has pending downloads; while it does,
 * prefetching is blocked and the pin manager's downloads are paused. Separately, a set of views
 * waiting on Glide loads blocks prefetching while it is non-empty. Managers must be added and
 * removed on the main thread.
 */
package com.quaroria.jones.operation.article;

import android.view.View;

import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.operation.prefetch.PrefetchManager;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.concurrent.CalledFromWrongThreadException;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Coordinates downloads across a given application
 */
@Singleton
public class ApplicationDownloadManager {

    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final PrefetchManager _prefetchManager;

    /**
     * Only the top manager is unblocked and subscribed to the handler; each manager pushed over
     * another leaves that one carrying this object as a blocker.
     */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<>();

    /**
     * Last value the handler applied; it starts false, so a first dispatch of false changes
     * nothing, while true blocks prefetching and pauses pins.
     */
    private boolean _cachingWindowHasPendingDownloads = false;

    /**
     * Views whose Glide loads are still pending; while this set is non-empty, this object is
     * registered as a prefetch blocker.
     */
    private final Set<View> _pendingGlideViews = new HashSet<>();

    @Inject
    public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager, PrefetchManager prefetchManager) {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _prefetchManager = prefetchManager;
    }

    public void addFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }

        // Pause the latest download manager
        if (!_fragmentDownloadManagers.empty()) {
            AbstractEntityDownloadManager previousDownloadManager = _fragmentDownloadManagers.peek();
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s",
                     previousDownloadManager.getEntity().getId());

            // The blocker is keyed on this instance so that removeFragmentDownloadManager can lift
            // exactly this pause later.
            previousDownloadManager.addDownloadBlocker(this, true);

            // Unsubscribe the paused manager so that only the new top manager drives the
            // caching-window state.
            previousDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }

        // Add and activate the download manager
        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s",
                 fragmentDownloadManager.getEntity().getId());
        _fragmentDownloadManagers.push(fragmentDownloadManager);
        // After subscribing, the handler is dispatched at once with the new manager's current
        // state, so if it already has pending downloads, pins are paused and prefetching is
        // blocked right away.
        fragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);

        // Synchronously sync the downloads
        _cachingWindowHasDownloadsHandler.onDispatch(fragmentDownloadManager.hasPendingDownloads());
    }

    public void removeFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }

        // Removing from an empty stack is logged as an error and otherwise ignored.
        if (_fragmentDownloadManagers.empty()) {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
            return;
        }

        // Identity comparison; only removing the top manager changes which manager runs.
        if (_fragmentDownloadManagers.peek() == fragmentDownloadManager) {
            _fragmentDownloadManagers.pop();
            fragmentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);

            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s",
                     fragmentDownloadManager.getEntity().getId());

            // Resume the next fragment download manager
            if (!_fragmentDownloadManagers.empty()) {
                AbstractEntityDownloadManager nextDownloadManager = _fragmentDownloadManagers.peek();

                // Subscribe and pull in state
                nextDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                // Sync the caching window to the next manager's state, then lift the blocker this
                // object added when that manager was paused.
                _cachingWindowHasDownloadsHandler.onDispatch(nextDownloadManager.hasPendingDownloads());

                // Remove the pause blocker
                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s",
                         nextDownloadManager.getEntity().getId());
                nextDownloadManager.removeDownloadBlocker(this);
            } else {
                // No manager is left, so nothing owns the caching window any more
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        } else if (_fragmentDownloadManagers.remove(fragmentDownloadManager)) {
            // The download manager was not at the top of the stack, so it is simply dropped
            DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
        } else {
            // A manager that is not in the stack at all is only logged.
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
        }
    }

    /**
     * Shared by every manager on the stack and acts on transitions only, so dispatching true twice
     * registers the prefetch blocker and pauses pins once. It also serves as its own
     * prefetch-blocker key, separate from the outer object used for Glide views, so the two blocks
     * are lifted independently.
     */
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean item) {
            // Locks the handler object itself, not the outer manager.
            synchronized (this) {
                if (_cachingWindowHasPendingDownloads != item) {
                    _cachingWindowHasPendingDownloads = item;

                    DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);

                    if (_cachingWindowHasPendingDownloads) {
                        // Block any prefetching or downloads
                        _prefetchManager.registerPrefetchBlocker(_cachingWindowHasDownloadsHandler);
                        _pinManager.pauseDownloads();
                    } else {
                        // Allow prefetching and downloading again
                        _prefetchManager.unregisterPrefetchBlocker(_cachingWindowHasDownloadsHandler);
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };

    /**
     * Only the first view added to an empty set registers the blocker; add returns false for a
     * duplicate, so registering views A, A, B registers it once.
     */
    public void registerPendingGlideView(View pendingDrawableView) {
        synchronized (_pendingGlideViews) {
            if (_pendingGlideViews.add(pendingDrawableView) && _pendingGlideViews.size() == 1) {
                _prefetchManager.registerPrefetchBlocker(this);
            }
        }
    }

    public void unregisterPendingGlideView(View pendingDrawableView) {
        synchronized (_pendingGlideViews) {
            // The blocker is lifted only when the last pending view is removed; removing a view
            // not in the set does nothing.
            if (_pendingGlideViews.remove(pendingDrawableView) && _pendingGlideViews.isEmpty()) {
                _prefetchManager.unregisterPrefetchBlocker(this);
            }
        }
    }
}
