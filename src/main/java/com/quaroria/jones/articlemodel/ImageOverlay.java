/*
 * Holds one image and how it is fitted: by default it keeps its aspect ratio and is centered on
 * both axes. The reader requires asset but not thumbnail.
 */
package com.quaroria.jones.articlemodel;

import android.graphics.Color;

/**
 * An image (raster or PDF page) shown in the overlay bounds, with an optional thumbnail shown
 * while it loads.
 */
public class ImageOverlay extends Overlay {

    public Asset asset;
    public Asset thumbnail;
    public ScalingBehavior scalingBehavior = ScalingBehavior.ISOMORPHIC;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    /** Fills the part of the bounds the image does not cover. */
    public int backgroundColor = Color.TRANSPARENT;
    /** Fills the image area while a PDF page is not rendered yet. */
    public int pdfBackgroundColor = Color.WHITE;

    public ImageOverlay(String id) {
        super(id);
    }
}
