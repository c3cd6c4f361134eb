/*
 * Holds a pooled bitmap, the decode options that made it and how it was rendered, each guarded by
 * this object's monitor. release clears the bitmap and options under that monitor and calls the
 * pool after leaving it, so it never holds both locks at once.
 */
package com.quaroria.jones.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

/**
 * A bitmap from the {@link BitmapPool} with a reference count. It starts with the one reference of
 * its holder; the last {@link #release()} hands the bitmap back to the pool, after which
 * {@link #getBitmap()} returns null.
 */
public class RefCountedBitmap {

    private final BitmapPool _pool;
    private Bitmap _bitmap;
    private android.graphics.BitmapFactory.Options _options;
    /**
     * No method of this class raises it, so the first release is also the last.
     */
    private int _refCount = 1;

    /** Where the renderer means the bitmap to be drawn, in view units; null for the whole view. */
    private Rect _drawRect = null;
    /** The scaling factor the bitmap was rendered at. */
    private float _scalingFactor = 1f;

    /**
     * Package-private: only BitmapPool makes these, after counting the bitmap as used.
     */
    RefCountedBitmap(final BitmapPool pool, final Bitmap bitmap, final android.graphics.BitmapFactory.Options options) {
        _pool = pool;
        _bitmap = bitmap;
        _options = options;
    }

    /**
     * Null after release, so callers must check before drawing.
     */
    public synchronized Bitmap getBitmap() {
        return _bitmap;
    }

    /**
     * The decode options that made the bitmap.
     */
    public synchronized void setOptions(final android.graphics.BitmapFactory.Options options) {
        _options = options;
    }

    /**
     * Drops the holder's reference and returns the bitmap to the pool. A release after the last
     * one is logged and ignored.
     */
    public void release() {
        final Bitmap bitmap;
        synchronized (this) {
            if (_refCount <= 0) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap released after its last release");
                return;
            }
            _refCount--;
            // Cleared so getBitmap returns null from now on for every holder of this object.
            bitmap = _bitmap;
            _bitmap = null;
            if (_options != null && _options.inBitmap == bitmap) {
                // The options must not lead a later decode into a bitmap that the pool hands out again
                _options.inBitmap = null;
            }
            _options = null;
        }
        // A null bitmap is ignored by the pool.
        _pool.returnBitmap(bitmap);
    }

    public synchronized Rect getDrawRect() {
        return _drawRect;
    }

    public synchronized void setDrawRect(final Rect drawRect) {
        _drawRect = drawRect;
    }

    public synchronized float getScalingFactor() {
        return _scalingFactor;
    }

    public synchronized void setScalingFactor(final float scalingFactor) {
        _scalingFactor = scalingFactor;
    }
}
