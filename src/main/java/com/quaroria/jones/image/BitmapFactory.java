package com.quaroria.jones.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Decodes image files into bitmaps. It downsamples by powers of two so that neither side exceeds
 * MAX_BITMAP_SIZE.
 */
@Singleton
public class BitmapFactory {
    /**
     * Computed once when the class loads, from the system display metrics. It is either 2048 or
     * 4096.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    @Inject
    public BitmapFactory(final FileUtils fileUtils, final BitmapUtils bitmapUtils, final BitmapPool bitmapPool,
                         final MemoryManager memoryManager) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * The source and destination bitmaps are not pooled.
     * Previously allocated options will be recycled if they're compatible.
     *
     * @return The options, holding the decoded bitmap in inBitmap (null if decoding failed).
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(final Overlay contentElement, final IContentLifecycle.LifecycleState contentLifecycleState, final Asset asset, android.graphics.BitmapFactory.Options options) {
        // Reuse options where possible
        if ( null == options ) {
            options = new android.graphics.BitmapFactory.Options();
            // Mutable so the decoded bitmap can be passed back later as inBitmap and decoded into
            // again.
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }
        else if( null != options.inBitmap && (1 != options.inSampleSize || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight()) ) {
            // The existing allocation isn't compatible, we need to re-decode
            options.inBitmap.recycle();
            // Cleared after recycling so the decoder allocates a fresh bitmap instead of writing
            // into freed pixels. Reuse is kept only after a full-size decode (sample 1) that
            // matches the asset dimensions.
            options.inBitmap = null;

            // Use the minimum sample size
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }

        Bitmap bitmap = null;
        String path = asset.uri.getPath();
        try {
            // When options.inBitmap is set, the decoder writes into that allocation.
            bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError oom) {
            // After an out-of-memory error, bitmap stays null, so the returned options carry a
            // null inBitmap.
            _memoryManager.onOutOfMemory(contentElement, contentLifecycleState);
        }

        // The options carry the result back; passing them in again lets the next decode reuse the
        // allocation.
        options.inBitmap = bitmap;

        return options;
    }

    /**
     * Decode file without pooling or reference counting.
     *
     * @param file A File object to decode into a Bitmap.
     * @param width The maximum width of the resulting bitmap.
     * @param height The maximum height of the resulting bitmap.
     * @return A Bitmap object that fits within the given width and height, keeping the aspect ratio, or null when out of memory or the file cannot be decoded.
     */
    public Bitmap decodeFileWithoutBitmapPool(File file, int width, int height) {
        Bitmap bitmap = null;
        String absoluteFilePath = file.getAbsolutePath();
        // Determine dimensions from file
        Dimension decodeDimension = this.getDimensions(absoluteFilePath);

        // Calculate how far we have to step down on each axis
        int widthSample = decodeDimension.width / width;
        // Example with MAX_BITMAP_SIZE 2048, a 4000x3000 file and 1000x1000 bounds: widthSample 4,
        // heightSample 3.
        int heightSample = decodeDimension.height / height;

        // The highest value between the minimum sample size (driven by bitmap size) and the memory optimized scale will be the final sample size
        int minSampleSize = getMinimumInSampleSize(decodeDimension);
        // Continuing the example: the minimum sample is ceil(4000/2048)=2, so max(2, max(4,3)) =
        // 4, and a 1000x750 bitmap is decoded.
        int sampleSize = Math.max(minSampleSize, Math.max(widthSample, heightSample));

        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        // The decoder rounds values that are not powers of two down to the nearest power of two.
        options.inSampleSize = sampleSize;

        try {
            Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(absoluteFilePath, options);
            if (decodedBitmap == null) {
                return null;
            }
            int decodeWidth = decodedBitmap.getWidth();
            int decodeHeight = decodedBitmap.getHeight();

            float widthRatio = width / (float)decodeWidth;
            float heightRatio = height / (float)decodeHeight;
            // Scale by the smaller ratio so the result fits within the given bounds.
            if (widthRatio > heightRatio) {
                bitmap = createScaledBitmap(decodedBitmap, (int) (decodeWidth * heightRatio), height);
            } else {
                bitmap = createScaledBitmap(decodedBitmap, width, (int) (decodeHeight * widthRatio));
            }

            // Recycle the decoded source unless it is the bitmap being returned
            if (bitmap != decodedBitmap) {
                decodedBitmap.recycle();
            }
        } catch (OutOfMemoryError oom) {
            // That didn't work out so well, hope we can recover
            _memoryManager.onOutOfMemory(absoluteFilePath, null);
            return null;
        }

        return bitmap;
    }

    /**
     *
     * @param bitmap The source bitmap to create a new scaled bitmap.
     * @return A bitmap of the given width and height, or the source bitmap if it already has that size.
     */
    public Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", width, height, bitmapWidth, bitmapHeight);

        if (width != bitmapWidth || height != bitmapHeight) {

            // Always ARGB_8888, whatever the source config. The source bitmap is left for the
            // caller.
            Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            // Filtering smooths the result when drawing at a different size.
            paint.setFilterBitmap(true);
            canvas.setBitmap(newBitmap);

            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
            bitmap = newBitmap;
        }

        return bitmap;
    }

    /**
     * Copies the bitmap and wraps the copy in a RefCountedPdfBitmap.
     * @param bitmap The bitmap to copy.
     * @return The ref counted copy, or null if bitmap is null.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {
        RefCountedPdfBitmap refCounterBitmap = null;

        if (bitmap != null) {
            // Drains the pool to free room when it reports no capacity for this size and config.
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                _bitmapPool.drain();
            }

            // The copy keeps the source config and mutability; the caller still owns the original
            // bitmap.
            Bitmap bmpCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

            android.graphics.BitmapFactory.Options bitmapFactoryOptions = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
            refCounterBitmap = _bitmapPool.refCountPdfBitmap(bmpCopy, bitmapFactoryOptions);
        }

        return refCounterBitmap;
    }

    /**
     * Used for decoding a File and initializing a RefCountedBitmap.
     * @param absoluteFilePath Path to file to be decoded.
     * @return The decoded RefCountedBitmap, or null if decoding failed.
     */
    public RefCountedBitmap decodeFile(String absoluteFilePath) {
        RefCountedBitmap refCountedBitmap;

        // Decode requires us to fixup the original file path, which is normally managed at a higher level of the content infrastructure
        absoluteFilePath = _fileUtils.normalizeUnicodeInFilePath(absoluteFilePath);

        // Determine full size dimensions
        Dimension imageDimension = this.getDimensions(absoluteFilePath);

        // Minimum downsample for safety.
        final int sampleSize = getMinimumInSampleSize(imageDimension);

        // Create the desired dimensions for the decoded bitmap
        Dimension decodeDimension = getScaledDimensions(imageDimension, sampleSize);

        // Only full-size decodes try to reuse a pooled bitmap; downsampled decodes allocate a new
        // one.
        if (1 == sampleSize) {
            // fullsize re-use
            refCountedBitmap = _bitmapPool.getBitmap(decodeDimension, Bitmap.Config.ARGB_8888, false);
            if (refCountedBitmap != null) {
                android.graphics.BitmapFactory.Options bitmapFactoryOptions = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), sampleSize);
                Bitmap bm = android.graphics.BitmapFactory.decodeFile(absoluteFilePath, bitmapFactoryOptions);
                // Reuse counts only if the decoder wrote into the pooled bitmap. Otherwise the
                // pooled reference is released and null is returned.
                if (null != bm && bm == refCountedBitmap.getBitmap()) {
                    refCountedBitmap.setOptions(bitmapFactoryOptions);
                }
                else {
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }
        } else {
            // downsized decode
            android.graphics.BitmapFactory.Options bitmapFactoryOptions = _bitmapUtils.createOptionsToRecycle(null, sampleSize);
            Bitmap bmp = android.graphics.BitmapFactory.decodeFile(absoluteFilePath, bitmapFactoryOptions);
            refCountedBitmap = _bitmapPool.refCountBitmap(bmp, bitmapFactoryOptions);
        }

        if (refCountedBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refCountedBitmap;
    }

    /**
     * Return minimum sample size based on given dimensions
     * to keep it smaller than the max BITMAP size.
     * @param Dimension The Dimension.
     * @return the min sample size value
     */
    public int getMinimumInSampleSize(Dimension Dimension) {
        int minSampleSize = 1;
        // Example with MAX 2048 and a 5000x3000 image: ceil(5000/2048)=3, and rounding up to a
        // power of two gives 4, so 1250x750. Only the longer side is used.
        if (Dimension.width > MAX_BITMAP_SIZE || Dimension.height > MAX_BITMAP_SIZE) {
            float ratio;
            if (Dimension.width > Dimension.height) {
                ratio = (float) Math.ceil((double) Dimension.width / (double) MAX_BITMAP_SIZE);
            }
            else {
                ratio = (float) Math.ceil((double) Dimension.height / (double) MAX_BITMAP_SIZE);
            }

            minSampleSize = (int) ratio;
            final double base2 = Math.log(minSampleSize) / Math.log(2);
            minSampleSize = (int) Math.pow(2, Math.ceil(base2));
        }

        return minSampleSize;
    }

    /**
     * Generates a scaled Dimension object based on provided Dimension and sample size.
     * @param dimension - Dimension.
     * @param inSampleSize - sample size to scale the provided Dimension.
     */
    public Dimension getScaledDimensions(Dimension dimension, int inSampleSize) {
        Dimension scaledDimensions = dimension;

        if (inSampleSize >= 1) {
            if (inSampleSize != 1) {
                // Integer division truncates, e.g. 4001 / 2 = 2000.
                scaledDimensions = new Dimension(dimension.width / inSampleSize, dimension.height / inSampleSize);
            }
        } else {
            // A sample size of zero or a negative one is rejected.
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        return scaledDimensions;
    }

    public void releaseResources() {
        _bitmapPool.releaseResources();
    }

    private Dimension getDimensions(String filePath) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Reads bounds only, so no pixels are allocated. If the file cannot be decoded, outWidth
        // is set to -1.
        options.inJustDecodeBounds = true;

        android.graphics.BitmapFactory.decodeFile(filePath, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * @return the max BITMAP size for the current device
     */
    private static int getMaxBitmapSize() {
        int maxBitmapSize = 0;

        // Get the max supported by the current device
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The longer screen side is used, so orientation does not change the result.
        int maxDisplaySize = Math.max(metrics.widthPixels, metrics.heightPixels);

        // Displays larger than 4096 are not supported and fall back to 4096.
        if (maxDisplaySize <= 2048) {
            maxBitmapSize = 2048;
        } else if (maxDisplaySize > 2048 && maxDisplaySize <= 4096) {
            maxBitmapSize = 4096;
        } else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDisplaySize);

            maxBitmapSize = 4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);

        return maxBitmapSize;
    }

}
