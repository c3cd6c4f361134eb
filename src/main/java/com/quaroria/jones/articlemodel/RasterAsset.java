/*
 * The reader's default asset type, used when no type attribute is given.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

/**
 * A bitmap image (JPEG, PNG, ...).
 */
public class RasterAsset extends Asset {

    public RasterAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
