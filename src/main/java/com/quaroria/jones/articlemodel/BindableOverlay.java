/*
 * Adds a bindings list to an overlay; the reader appends OnEvent and Match bindings to it while it
 * reads the overlay's children.
 */
package com.quaroria.jones.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay that reacts to events and property changes of other overlays through its bindings.
 */
public abstract class BindableOverlay extends Overlay {

    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

    protected BindableOverlay(String id) {
        super(id);
    }
}
