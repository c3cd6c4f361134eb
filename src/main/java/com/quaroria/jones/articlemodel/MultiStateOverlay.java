/*
 * Models groups of child overlays of which one is shown at a time; both slideshows and containers
 * with states are converted into it. Each State keeps a back-reference to its owner. The states
 * map keeps insertion order, which is the order that stepping and wrapping follow. The events list
 * links other overlays' clicks to state ids, so a state can be chosen from outside.
 */
package com.quaroria.jones.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Overlays grouped in named states of which one is shown at a time (a slideshow). Times are in
 * milliseconds.
 */
public class MultiStateOverlay extends BindableOverlay {

    /**
     * One state: child overlays placed relative to the multi-state overlay's bounds.
     */
    public static class State {
        public final String id;
        /**
         * Set once at construction, so every state can reach the overlay that owns it.
         */
        public final MultiStateOverlay parent;
        /**
         * Children from a container are the container's own instances, so one overlay can sit in
         * the lists of several states.
         */
        public final List<Overlay> children = new ArrayList<Overlay>();

        public State(String id, MultiStateOverlay parent) {
            this.id = id;
            this.parent = parent;
        }
    }

    /** The states in display order, keyed by id. */
    public final LinkedHashMap<String, State> states = new LinkedHashMap<String, State>();
    /** Shown first; null for the first state. */
    public String defaultState;
    /** No state is shown until an event or action selects one. */
    public boolean hiddenUntilTriggered = false;
    /** Going past the last state wraps to the first, and back. */
    public boolean circularViewEnabled = false;
    /** Cross-fade between states; 0 switches at once. */
    public int stateTransitionDuration = 0;
    /** Starts stepping through the states when it comes into view. */
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    /** Time each state is shown while stepping. */
    public int autoTransitionDuration = 2000;
    /** Rounds through the states while stepping; a negative count loops forever. */
    public int loopCount = -1;
    public boolean autoPlayStopAtLast = false;
    /**
     * A container converted into this type turns tap and swipe off; a slideshow keeps the values
     * read from it.
     */
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    /** A tap or swipe stops the stepping. */
    public boolean swipeStop = false;
    /**
     * Each event names a source overlay, an event type and the id of the state to show.
     */
    public final List<OverlayEvent> events = new ArrayList<OverlayEvent>();

    public MultiStateOverlay(String id) {
        super(id);
    }
}
