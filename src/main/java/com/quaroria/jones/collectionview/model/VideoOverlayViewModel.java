/*
 * Holds the playback state for one video overlay: a seek position, a playing flag and a
 * finished-at seek time, plus a tracker built from the overlay, the article and the collection
 * element. The seek time and the playing flag are read and written under the inherited read/write
 * lock. Each of their setters can dispatch a change signal that carries the sender. reset clears
 * both locked values without signalling.
 */
package com.quaroria.jones.collectionview.model;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.OverlayTracker;
import com.quaroria.jones.analytics.VideoOverlayTracker;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.content.overlays.CustomVideoView;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;

public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {

    public VideoOverlayViewModel(final VideoOverlay overlay, final Article article, final CollectionElement collectionElement) {
        super(overlay, article);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(overlay, article, collectionElement);
    }

    private int _seekTime = 0;

    private boolean _isPlaying = false;
    /**
     * Stays -1 until setFinishedSeekTime is called.
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * Subclass field initialisers run after the super constructor returns, so _signalFactory is
     * already injected here. They also run before the inject call in this class's constructor
     * body.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    private final VideoOverlayTracker _tracker;

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(final int seekTime, final CustomVideoView sender, final DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }
        // Dispatch happens only after the write lock is released, so the lock is never held while
        // listeners run.
        if (dispatchChange == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(sender);
        }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(final boolean playing, final Object sender, final DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _isPlaying = playing;
        } finally {
            _writeLock.unlock();
        }
        if (dispatchChange == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Unlike the other setters, this one takes no lock and fires no signal.
     */
    public void setFinishedSeekTime(final int seekTime) {
        _finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Clears playing to false and seek time to 0 in one locked step, so a reader never sees only
     * one of them changed. No signal is dispatched, and the finished seek time is kept.
     */
    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

}
