/*
 * Built from a container with no states. contentSize is at least the frame's own size and grows to
 * the farthest right and bottom edges of the children.
 */
package com.quaroria.jones.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame whose child overlays (placed in content coordinates) scroll inside the overlay bounds.
 * contentSize is the scrollable area; snapToPages makes a scroll stop at whole frames.
 */
public class ScrollableFrameOverlay extends BindableOverlay {

    public final List<Overlay> children = new ArrayList<Overlay>();
    public Dimension contentSize;
    public boolean snapToPages = false;
    public boolean showScrollIndicators = true;

    public ScrollableFrameOverlay(String id) {
        super(id);
    }
}
