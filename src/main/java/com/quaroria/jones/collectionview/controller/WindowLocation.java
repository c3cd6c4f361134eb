package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.content.delegates.IContentLifecycle.LifecycleState;

/**
 * An enumerated set of window locations around the central window.
 */
public enum WindowLocation {
    // The in-view window.
    IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),

    // Near windows.
    NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
    /**
     * Distance is signed: right and down are positive, left and up negative. Sub-priority 0 to 3
     * orders the four directions within one ring.
     */
    NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(LifecycleState.NEAR, -1, 3, true),

    // Far windows;
    FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(LifecycleState.FAR, -2, 2, true),
    FAR_UP(LifecycleState.FAR, -2, 3, true);

    // The initial state of the window for this location.
    private final LifecycleState _initialState;

    // The state of the window for this location.
    private LifecycleState _state;

    // The distance between this window and the in-view window.
    private final int _distanceFromCenter;

    // The sub priority within the window.
    private final int _subPriorityWithinWindow;

    // Whether this location is enabled.
    private volatile boolean _enabled;

    /**
     * The state starts as the initial state and can be brought back to it by reset(). All
     * locations start enabled.
     */
    private WindowLocation(LifecycleState initialState, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled) {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    /**
     * Get the LifecycleState of this WindowLocation.
     */
    public LifecycleState getLifecycleState() {
        return _state;
    }

    /**
     * Set the LifecycleState of this WindowLocation.
     */
    public void setLifecycleState(LifecycleState lifecycleState) {
        _state = lifecycleState;
    }

    /**
     * Get the distance from this WindowLocation to the in-view WindowLocation.
     */
    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    /**
     * Get the sub priority of this WindowLocation inside of our window.
     */
    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    /**
     * Is the WindowLocation enabled.
     */
    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Enable or disable the WindowLocation.
     */
    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /**
     * Reset the lifecycle state to its initial value.
     */
    public void reset() {
        // Reset the lifecycle state of the article.
        _state = _initialState;
    }
}
