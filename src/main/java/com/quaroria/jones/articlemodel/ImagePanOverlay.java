/*
 * The reader fills the asset, viewport and anchor; anchorPoint is never null and starts at the
 * top-left corner, 0,0, when no anchor attributes are given.
 */
package com.quaroria.jones.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * An image larger than the overlay bounds that the reader pans and zooms. initialViewport (asset
 * pixels, null for the whole asset) is shown first; anchorPoint (fractions of the bounds) is the
 * point the first zoom keeps in place.
 */
public class ImagePanOverlay extends Overlay {

    public Asset asset;
    public Rect initialViewport;
    public PointF anchorPoint = new PointF(0f, 0f);

    public ImagePanOverlay(String id) {
        super(id);
    }
}
