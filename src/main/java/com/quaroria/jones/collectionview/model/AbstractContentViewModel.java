/*
 * Base class for view models that wrap a non-null model object and an article. It holds a
 * read/write lock that subclasses use to guard their mutable state. The constructor stores both
 * values, then injects members through the application graph to fill _signalFactory.
 */
package com.quaroria.jones.collectionview.model;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class AbstractContentViewModel<T> {

    /**
     * Lets a setter's caller choose whether the matching change signal fires.
     */
    public static enum DispatchChange {
        YES,
        NO,
    }

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();
    @Inject
    SignalFactory _signalFactory;
    public final T model;
    public final Article article;

    public AbstractContentViewModel(final T overlay, final Article article) {
        // Only the model is checked, so article may be null.
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }
        model = overlay;
        this.article = article;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
