/*
 * Adds the page's crop box to a pooled bitmap; BitmapPool.refCountPdfBitmap makes it, and the box
 * stays null until setCropBox, guarded by the same monitor as the base class's fields.
 */
package com.quaroria.jones.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A ref-counted rendering of (part of) a PDF page, with the crop box of the page it was rendered
 * from, in the page's unscaled units.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    private Rect _cropBox = null;

    RefCountedPdfBitmap(final BitmapPool pool, final Bitmap bitmap, final android.graphics.BitmapFactory.Options options) {
        super(pool, bitmap, options);
    }

    public synchronized Rect getCropBox() {
        return _cropBox;
    }

    public synchronized void setCropBox(final Rect cropBox) {
        _cropBox = cropBox;
    }
}
