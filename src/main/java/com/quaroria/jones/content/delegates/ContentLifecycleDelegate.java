/*
 * Tracks where a piece of content sits relative to the visible window (EXIT_FAR, OUTSIDE, FAR,
 * NEAR, IN_VIEW), along with its focus, ready state and visibility blockers. Each transition
 * method saves the old state, sets the new state and location, and refreshes the load priority,
 * then calls the onExitInView hook if the content just left IN_VIEW. Ready-state changes are
 * broadcast to registered handlers through a signal. Visibility blockers hide the content's view
 * while any blocker is held and broadcast each visibility change on a second signal. Subclasses
 * override the transition methods, call super first, and then read the protected fields.
 */
package com.quaroria.jones.content.delegates;

import android.view.View;

import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * A base content lifecycle delegate.
 * <p>
 * Also handles visibility blockers and focus since they are similar with
 * regards to delegate logic.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    /**
     * Each transition copies _state into _prevState before overwriting it, so _prevState is the
     * state just left; the transition methods use it to tell whether content is leaving IN_VIEW.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected LifecycleState _prevState = LifecycleState.OUTSIDE;
    /**
     * Null in OUTSIDE and EXIT_FAR, WindowLocation.IN_VIEW after onInView, and otherwise the
     * location the caller passed to onFar or onNear.
     */
    protected WindowLocation _location = null;
    
    /**
     * Null until the first onFar, onNear or onInView, and set back to null by onExitFar; onOutside
     * leaves the previous priority in place.
     */
    protected LoadPriority _loadPriority;

    protected boolean _isFocused = false;

    /**
     * The content's view is hidden while this set is non-empty; a Set means the same blocker
     * object counts only once.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    
    protected ReadyState _readyState = ReadyState.NONE;

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors what is registered on the ready signal, so a handler is added to or removed from the
     * signal only once.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;

    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside() {
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        _location = null;
        
        // onExitInView runs after _state has been updated, so an override sees the new state
        // rather than IN_VIEW.
        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onFar(int subPriority, WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;
        updateLoadPriority(subPriority);
        
        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(subPriority);
        
        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onInView() {
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // Content in view always gets sub-priority 0.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
    	_prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;
        // Every ready-to-display handler is dropped here, so anyone still interested must register
        // again after the content returns.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
        
        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }
    
    /**
     * Called by onOutside, onFar, onNear and onExitFar only when the previous state was IN_VIEW;
     * calling onInView twice in a row does not trigger it.
     */
    public void onExitInView() {
        // Stub for implementers to use
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }
    
    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState state) {
    	synchronized(_readyState) {
			// Handlers fire only on a real change, and they receive the content, not the new
			// state; setReadyState(FULL) called twice dispatches once.
			if (_readyState != state) {
				_readyState = state;
				_readyToDisplaySignal.dispatch(_content);
			}
		}
    }
    
    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        // Set.add returns false for a handler already present, which keeps the signal from holding
        // duplicates.
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
    	synchronized(_readyState) {
    		return _readyState;
    	}
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean added = false;

        if (_visibilityBlockers.add(blocker)) {
            // Only the first blocker hides the view. Adding A returns true and sets INVISIBLE;
            // adding B then returns false and changes nothing.
            if (_visibilityBlockers.size() == 1) {
                setContentVisibility(blocker, View.INVISIBLE);
                added = true;
            }
        }

        return added;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean removed = false;

        if (_visibilityBlockers.remove(blocker)) {
            // The view reappears only when the last blocker goes. With A and B held, removing A
            // returns false and removing B returns true and sets VISIBLE.
            if (_visibilityBlockers.isEmpty()) {
                setContentVisibility(blocker, View.VISIBLE);
                removed = true;
            }
        }

        return removed;
    }

    /**
     * Applies the visibility to the content's view, then dispatches the same View constant to
     * listeners of the changing-visibility signal.
     */
    protected void setContentVisibility(Object blocker, int visibility) {
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }
    
    protected void updateLoadPriority(int subPriority) {
        // A new LoadPriority is built only when the content type, state or sub-priority differs.
        // For example, onNear(2) followed by onNear(2) keeps the same object, while a following
        // onFar(2) replaces it.
        if (_loadPriority == null
                || _loadPriority.getContentType() != _contentType
                || _loadPriority.getLifecycleState() != _state
                || _loadPriority.getSubPriority() != subPriority) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
