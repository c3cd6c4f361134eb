package com.quaroria.jones.articlemodel.parser;

import com.quaroria.jones.articlemodel.BindableOverlay;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Represents a container overlay (scrollable frame) within an article.
 */
class ContainerOverlay extends BindableOverlay {

    /**
     * Constructor
     *
     * @param id - unique id for overlay
     */
    public ContainerOverlay(String id) {
        super(id);
    }

    /**
     * Enum representing Container Overlay layout policy
     */
    enum LayoutPolicy {

        /**
         * No layout policy - scrollers will scroll freely
         */
        NONE("none"),

        /**
         * Snap layout policy - scrolling will snap to content items
         */
        SNAP("snap");

        /**
         * Stored once by the constructor and returned by toString, so fromString matches against
         * these exact lowercase strings.
         */
        private String _name;

        /**
         * Constructor
         * @param name - toString-like name of layout policy
         */
        LayoutPolicy(String name) {
            _name = name;
        }

        /**
         * Get layout policy as string
         *
         * @return name of layout policy
         */
        public String toString() {
            return _name;
        }

        /**
         * Get LayoutPolicy from String value
         *
         * @param value String value to convert to enum
         * @return LayoutPolicy
         */
        public static LayoutPolicy fromString(final CharSequence value) {
            if (value != null) {
                for(LayoutPolicy lp: LayoutPolicy.values()) {
                    // contentEquals lets any CharSequence match, not only a String, and the match
                    // is case-sensitive.
                    if(lp.toString().contentEquals(value)) {
                        return lp;
                    }
                }
            }
            // Null, empty and unknown values all end here, so callers must handle the exception
            // rather than check for null.
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    // Public member variables

    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    /**
     * Defaults below apply whenever the parsed data leaves a property unset.
     */
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    /**
     * Duration is an int, unlike the float seconds in SlideshowOverlay, so units must not be mixed
     * between them.
     */
    public int stateTransitionDuration = 500;
    public final List<Overlay> children = new ArrayList<Overlay>();
    /**
     * LinkedHashMap keeps the state names in insertion order, so iteration follows the order in
     * which states were added.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
    public String defaultState;
}
