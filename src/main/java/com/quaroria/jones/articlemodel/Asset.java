/*
 * Base type for the files an article displays; subclasses only pass uri, source and size through,
 * and all three are fixed once built.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

/**
 * A file of an article shown as content: where it is on disk (uri), the href it has in the
 * article's manifest (source) and its declared size.
 */
public abstract class Asset {

    public final Uri uri;
    public final String source;
    public final Dimension size;

    protected Asset(Uri uri, String source, Dimension size) {
        this.uri = uri;
        this.source = source;
        this.size = size;
    }

    @Override
    public String toString() {
        // For logs, for example RasterAsset(page1.jpg, 1024x768).
        return getClass().getSimpleName() + "(" + source + ", " + size + ")";
    }
}
