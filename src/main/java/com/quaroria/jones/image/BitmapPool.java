/*
 * Keeps two byte totals under the pool's monitor: bytes handed out and not yet returned, and bytes
 * of free bitmaps grouped by width, height and config. getBitmap first takes a free bitmap with
 * the exact key; otherwise it drains all free bitmaps if a new one would pass the budget, then
 * allocates. Every path that hands out a bitmap adds it to the used total. returnBitmap subtracts
 * it and keeps it only when it is mutable, not recycled and within budget. Recycling runs outside
 * the monitor.
 */
package com.quaroria.jones.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out {@link RefCountedBitmap}s and keeps the bitmaps of released ones for reuse at the same
 * size and config. The bitmaps in use and the free ones together are kept within half the heap:
 * past that a released bitmap is recycled instead of kept.
 */
@Singleton
public class BitmapPool {

    private final BitmapUtils _bitmapUtils;
    /**
     * Half of the largest heap the runtime allows; a 256 MB heap gives a 128 MB budget.
     */
    private final long _maxBytes;

    /**
     * Keyed as key() builds it, e.g. "1024x768:ARGB_8888"; a list can stay in the map empty after
     * its last bitmap is taken.
     */
    private final Map<String, ArrayList<Bitmap>> _freeBitmaps = new HashMap<>();
    private long _freeBytes = 0;
    private long _usedBytes = 0;

    @Inject
    public BitmapPool(final BitmapUtils bitmapUtils) {
        _bitmapUtils = bitmapUtils;
        _maxBytes = Runtime.getRuntime().maxMemory() / 2;
    }

    /**
     * @return true if a new bitmap of this size and config fits in the pool's budget as it is now
     */
    public synchronized boolean canCreateBitmap(final int width, final int height, final Bitmap.Config config) {
        // Example: with a 128 MB budget, 100 MB used and 20 MB free, a bitmap that BitmapUtils
        // estimates at 8 MB makes exactly 128 MB and still fits, since the bound is inclusive.
        return _usedBytes + _freeBytes + _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config) <= _maxBytes;
    }

    /**
     * Recycles the free bitmaps.
     */
    public void drain() {
        // Bitmaps are gathered under the lock and recycled after it, so other callers wait only
        // while the map is cleared.
        final ArrayList<Bitmap> drained = new ArrayList<>();
        synchronized (this) {
            for (ArrayList<Bitmap> bitmaps : _freeBitmaps.values()) {
                drained.addAll(bitmaps);
            }
            _freeBitmaps.clear();
            _freeBytes = 0;
        }
        for (Bitmap bitmap : drained) {
            bitmap.recycle();
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain recycled %d bitmaps", drained.size());
    }

    /**
     * Same as drain: only free bitmaps are recycled, and bitmaps in use stay counted.
     */
    public void releaseResources() {
        drain();
    }

    /**
     * A mutable bitmap of exactly this size and config: a free one when there is one, else a new
     * one.
     *
     * @param erase whether a reused bitmap is cleared to transparent (a new one always is)
     * @return the bitmap with one reference, or null when there is no memory for it
     */
    public RefCountedBitmap getBitmap(final Dimension size, final Bitmap.Config config, final boolean erase) {
        Bitmap bitmap;
        synchronized (this) {
            bitmap = takeFreeBitmap(size.width, size.height, config);
        }
        // Draining frees only free bitmaps, so allocation is still tried when used bitmaps alone
        // pass the budget; an OutOfMemoryError is the only path that returns null.
        if (bitmap == null) {
            if (!canCreateBitmap(size.width, size.height, config)) {
                drain();
            }
            try {
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            } catch (OutOfMemoryError oom) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory for %s", size);
                return null;
            }
        } else if (erase) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        // Counted only once the bitmap exists, so a failed allocation changes no totals.
        addUsed(bitmap);
        return new RefCountedBitmap(this, bitmap, null);
    }

    /**
     * Wraps a bitmap made elsewhere; the pool takes it over.
     *
     * @return the bitmap with one reference, or null if bitmap is null
     */
    public RefCountedBitmap refCountBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options) {
        if (bitmap == null) {
            return null;
        }
        // Counted even if immutable; on return such a bitmap is subtracted and recycled rather
        // than kept.
        addUsed(bitmap);
        return new RefCountedBitmap(this, bitmap, options);
    }

    /**
     * Wraps a rendered PDF bitmap; the pool takes it over.
     *
     * @return the bitmap with one reference, or null if bitmap is null
     */
    public RefCountedPdfBitmap refCountPdfBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options) {
        if (bitmap == null) {
            return null;
        }
        addUsed(bitmap);
        return new RefCountedPdfBitmap(this, bitmap, options);
    }

    /**
     * Takes back the bitmap of a RefCountedBitmap whose last reference was released.
     */
    void returnBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        synchronized (this) {
            // Recomputed from the bitmap's width, height and config, the same way addUsed counted
            // it.
            final int bytes = sizeOf(bitmap);
            _usedBytes -= bytes;
            // Used is lowered first so the returned bitmap counts once in the check: with 120 MB
            // used, 6 MB free and a 4 MB bitmap, used becomes 116 and 116 + 6 + 4 = 126 fits a 128
            // MB budget.
            if (!bitmap.isRecycled() && bitmap.isMutable() && _usedBytes + _freeBytes + bytes <= _maxBytes) {
                final String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                ArrayList<Bitmap> bitmaps = _freeBitmaps.get(key);
                if (bitmaps == null) {
                    bitmaps = new ArrayList<>();
                    _freeBitmaps.put(key, bitmaps);
                }
                bitmaps.add(bitmap);
                _freeBytes += bytes;
                return;
            }
        }
        // Reached for a recycled, immutable or over-budget bitmap, outside the lock.
        bitmap.recycle();
    }

    /**
     * Runs with the pool's monitor held; taking the last element means no other element shifts.
     */
    private Bitmap takeFreeBitmap(final int width, final int height, final Bitmap.Config config) {
        final ArrayList<Bitmap> bitmaps = _freeBitmaps.get(key(width, height, config));
        if (bitmaps == null || bitmaps.isEmpty()) {
            return null;
        }
        final Bitmap bitmap = bitmaps.remove(bitmaps.size() - 1);
        _freeBytes -= sizeOf(bitmap);
        return bitmap;
    }

    private synchronized void addUsed(final Bitmap bitmap) {
        _usedBytes += sizeOf(bitmap);
    }

    private int sizeOf(final Bitmap bitmap) {
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }

    /**
     * Free bitmaps are shared only when width, height and config all match.
     */
    private static String key(final int width, final int height, final Bitmap.Config config) {
        return width + "x" + height + ":" + config;
    }
}
