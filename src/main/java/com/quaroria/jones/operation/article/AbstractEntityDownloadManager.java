/*
 * Tracks whether an entity has pending downloads and sends each change of that flag through a
 * Boolean signal. Subclasses set the flag, supply the entity and manage download blockers.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.model.Entity;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

public abstract class AbstractEntityDownloadManager {
    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
    private boolean _hasPendingDownloads = false;

    protected AbstractEntityDownloadManager(SignalFactory signalFactory) {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    public Signal<Boolean> getHasDownloadsSignal() {
        return _hasDownloadsSignal;
    }

    protected synchronized void setHasPendingDownloads(boolean value) {
        // Dispatches only when the value really changes, so two calls with true send one signal;
        // the dispatch happens while the lock is held.
        if (_hasPendingDownloads != value) {
            _hasPendingDownloads = value;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }

    synchronized boolean hasPendingDownloads() {
        return _hasPendingDownloads;
    }

    abstract void addDownloadBlocker(Object blocker, boolean isInteractive);

    abstract void removeDownloadBlocker(Object blocker);

    abstract Entity getEntity();
}
