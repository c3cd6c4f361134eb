/*
 * Tracks whether every item in a list of content has reached at least a given lifecycle ready
 * state, and tells a listener when that group-wide condition starts or stops holding. Each item
 * sits in either the ready set or the pending set, chosen by comparing the ordinal of its
 * delegate's ready state with the threshold's ordinal. The handler registers itself with each
 * delegate, so state changes arrive through onDispatch. updateContentShown calls the listener only
 * when the pending set becomes empty or stops being empty.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.overlays.IOverlayView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is used to calculate the content ready states for a specified key. The content
 * will be considered content ready when all content lifecycle delegates return a state equal to or
 * greater than the specified ready state.
 */

public class ContentReadyHandler implements Signal.Handler<IContent> {

    public interface ContentReadyListener {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

    /**
     * With an empty list the pending set stays empty, so onShowContent fires for the key before
     * the constructor returns, and the listener must already be able to handle it.
     */
    public ContentReadyHandler(Object key, List<IContent> content,
                               ContentReadyListener listener, IContentLifecycle.ReadyState readyState,
                               ThreadUtils threadUtils) {
        this._threadUtils = threadUtils;
        this._key = key;
        this._listener = listener;
        this._contentList = content;
        this._readyState = readyState;
        this._readyStateOrdinal = _readyState.ordinal();

        // Initialize ready/pending states.
        for (IContent item : content) {
            // With a threshold at ordinal 2, items at ordinal 2 or 3 start ready and an item at
            // ordinal 1 starts pending, so the enum's declaration order defines readiness.
            if (item.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(item);
            } else {
                _pendingContent.add(item);
            }
            // Ready items are registered too, so an item that later falls back below the threshold
            // moves back to pending and hides the content.
            item.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        updateContentShown();
    }

    /**
     * When enabled, the handler will dispatch onShow and onHide based on the ready state of the
     * registered content.
     * @param val true to enable, false to disable.
     */
    public void setEnabled(boolean val) {
        if (_enabled == val) {
            return;
        }
        _enabled = val;

        for (IContent item : _contentList) {
            if (_enabled) {
                IContentLifecycle.ReadyState readyState = item.getLifecycleDelegate().getReadyState();
                if (readyState.ordinal() >= _readyStateOrdinal) {
                    _readyContent.add(item);
                    _pendingContent.remove(item);
                } else {
                    _pendingContent.add(item);
                    _readyContent.remove(item);
                }
                item.getLifecycleDelegate().addReadyToDisplayHandler(this);
            } else {
                // Disabling empties both sets but keeps _contentShown, so after re-enabling, the
                // rebuilt sets trigger a callback only if the result differs from the last one
                // sent.
                item.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                _pendingContent.clear();
                _readyContent.clear();
            }
        }

        // Make sure we are in the correct ready state.
        if (_enabled) {
            updateContentShown();
        }
    }

    @Override
    public void onDispatch(final IContent data) {

        // Calls from other threads repost themselves to the UI thread and rerun there, so
        // dispatches touch the sets only on the main thread.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
            return;
        }

        // The enabled check comes after the thread hop, so a reposted dispatch that runs after
        // setEnabled(false) is dropped.
        if (!_enabled) {
            return;
        }

        // Update ready/pending lists.
        IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
        if (readyState.ordinal() >= _readyStateOrdinal) {
            _readyContent.add(data);
            _pendingContent.remove(data);
        } else {
            _pendingContent.add(data);
            _readyContent.remove(data);
        }

        DpsLog.v(
                DpsLogCategory.ARTICLE_VIEW,
                "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                _key, readyState, _readyState,
                _pendingContent.size(), _readyContent.size(),
                data.getClass().getSimpleName(),
                (data instanceof IOverlayView) ? ((IOverlayView) data).getData().id : null);
        updateContentShown();
    }

    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }

    private boolean _enabled = true;
    private final Object _key;
    private final ContentReadyListener _listener;
    private final List<IContent> _contentList;
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final IContentLifecycle.ReadyState _readyState;
    private final int _readyStateOrdinal;
    /**
     * Holds the last state reported to the listener; it starts false, so the first time the
     * pending set is found empty, onShowContent is sent.
     */
    private boolean _contentShown = false;
    private final ThreadUtils _threadUtils;
}
