/*
 * Plain holder for one tile, with its index, content asset, dimensions, bounds rectangle and two
 * thumbnail assets, all fixed in the constructor. The overlays list starts empty, and callers add
 * overlays to it after construction.
 */
package com.quaroria.jones.model;

import android.graphics.Rect;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile {

    /**
     * Only the reference is final, so code outside this class can still add overlays to the list
     * or remove them.
     */
    public final List<Overlay> overlays = new ArrayList<>();
    public final int index;
    public final Asset content;
    public final Dimension dimensions;
    public final Rect bounds;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;

    public Tile(final int index,
                final Asset content,
                final Dimension dimensions,
                final Rect bounds,
                final Asset browseThumbnail,
                final Asset scrubberThumbnail) {
        this.index = index;
        this.content = content;
        this.dimensions = dimensions;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
