/*
 * An immutable triple added to a multi-state overlay's events, both from a container's event
 * elements and for each slideshow button, which uses its own id as the source.
 */
package com.quaroria.jones.articlemodel;

/**
 * Makes a multi-state overlay show a state when an overlay fires an event: when source (the
 * multi-state overlay itself when null) fires type, state is shown.
 */
public class OverlayEvent {

    public final OnEventOverlayBinding.Type type;
    public final String source;
    public final String state;

    public OverlayEvent(OnEventOverlayBinding.Type type, String source, String state) {
        this.type = type;
        this.source = source;
        this.state = state;
    }
}
