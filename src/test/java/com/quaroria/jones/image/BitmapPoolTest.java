/*
 * Checks how BitmapPool reuses bitmaps through its reference-counted wrappers. A bitmap wrapped by
 * refCountBitmap or refCountPdfBitmap goes back to the pool on release, getBitmap hands pooled
 * bitmaps out again, and drain empties the pool. Every request uses the same 40x30 ARGB_8888 size
 * as the test bitmaps, so a released bitmap can be handed out again.
 */
package com.quaroria.jones.image;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapPoolTest {

    private static final Dimension SIZE = new Dimension(40, 30);

    private final BitmapPool _pool = new BitmapPool(new BitmapUtils());

    /**
     * Asks for the same size and config the tests create their bitmaps with, so a released bitmap
     * is a candidate for reuse.
     */
    private RefCountedBitmap getBitmap() {
        return _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false);
    }

    @Test
    public void bitmapIsHandedOutAgainOnlyAfterItsRelease() {
        final Bitmap bitmap = Bitmap.createBitmap(SIZE.width, SIZE.height, Bitmap.Config.ARGB_8888);
        final RefCountedBitmap held = _pool.refCountBitmap(bitmap, null);
        // While the wrapper still holds the bitmap, the pool has to hand out another one.
        assertNotSame("a bitmap still held must not be handed out", bitmap, getBitmap().getBitmap());

        held.release();
        // Releasing the only reference empties the wrapper before the bitmap goes back to the
        // pool.
        assertNull(held.getBitmap());
        assertSame(bitmap, getBitmap().getBitmap());
    }

    @Test
    public void releaseAfterTheLastOneDoesNotPoolTheBitmapTwice() {
        final Bitmap bitmap = Bitmap.createBitmap(SIZE.width, SIZE.height, Bitmap.Config.ARGB_8888);
        final RefCountedPdfBitmap pdfBitmap = _pool.refCountPdfBitmap(bitmap, null);
        pdfBitmap.release();
        pdfBitmap.release();

        // Two releases pool the bitmap once: the first request gets it back, and the second gets a
        // different one.
        assertSame(bitmap, getBitmap().getBitmap());
        assertNotSame(bitmap, getBitmap().getBitmap());
    }

    @Test
    public void drainedBitmapsAreRecycledNotReused() {
        final Bitmap bitmap = Bitmap.createBitmap(SIZE.width, SIZE.height, Bitmap.Config.ARGB_8888);
        _pool.refCountBitmap(bitmap, null).release();

        _pool.drain();

        // Drain recycles the pooled bitmaps, so the recycled one must not be handed out
        // afterwards.
        assertTrue(bitmap.isRecycled());
        assertNotSame(bitmap, getBitmap().getBitmap());
    }
}
