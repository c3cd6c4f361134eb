/*
 * Holds the state every content controller shares. That is the collection context, the flags for
 * user visibility and fragment presence that subclasses read and set, and a readiness flag whose
 * changes go out through a Boolean signal. Subclasses call setReadyToDisplay as their content
 * becomes ready or stops being ready. Listeners register and unregister through the handler
 * methods and can read the current state at any time with isReadyToDisplay.
 */
package com.quaroria.jones.collectionview.controller;

import android.view.View;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

/**
 * Base of the controllers that show an article's content (HTML, fixed layout, fit-width PDF)
 * inside its {@link ArticleViewController}. It keeps the visibility and fragment state and tells
 * the article controller when the content is ready to be shown.
 */
public abstract class AbstractArticleContentViewController {

    protected final CollectionContext _context;
    protected boolean _visibleToUser = false;
    /**
     * Starts true, so the fragment counts as added until setFragmentAdded(false) is called.
     */
    protected boolean _isFragmentAdded = true;

    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    /**
     * Starts false, so an early setReadyToDisplay(false) dispatches nothing.
     */
    private boolean _isReadyToDisplay = false;

    protected AbstractArticleContentViewController(CollectionContext context, SignalFactory signalFactory) {
        _context = context;
        // Each controller has its own signal, so handlers only hear about this controller.
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    public abstract View getView();

    public abstract void unloadController();

    public abstract void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser);

    public abstract void setImmediateVisibility(boolean visibleToUser);

    public abstract void onLifecycleUpdateStarting();

    public abstract boolean addMemoryEstimate(WindowLocation location);

    public abstract void updateWindowSize(WindowSize windowSize);

    public abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState);

    public abstract void setContentScaleToDefault();

    /**
     * The base has no view of its own to size; each subclass sizes its content from the
     * dimensions and calls this first.
     */
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
    }

    public void setFragmentAdded(boolean fragmentAdded) {
        _isFragmentAdded = fragmentAdded;
    }

    public boolean isReadyToDisplay() {
        return _isReadyToDisplay;
    }

    /** Dispatches the new readiness to the handlers when it changes. */
    protected void setReadyToDisplay(boolean isReadyToDisplay) {
        // Only real changes are dispatched. For example, calls of true, true, false give one true
        // and then one false.
        if (_isReadyToDisplay != isReadyToDisplay) {
            _isReadyToDisplay = isReadyToDisplay;
            _readyToDisplaySignal.dispatch(isReadyToDisplay);
        }
    }

    public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        _readyToDisplaySignal.add(handler);
    }

    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        _readyToDisplaySignal.remove(handler);
    }
}
