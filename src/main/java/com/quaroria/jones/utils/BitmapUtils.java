package com.quaroria.jones.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bitmap memory estimates and decode options that let a bitmap be decoded into again.
 */
@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {
    }

    /**
     * The bytes an ARGB_8888 bitmap of this size takes.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The bytes a bitmap of this size and config takes.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        return width * height * getBytesPerPixel(config);
    }

    /**
     * Decode options that decode into bitmapToRecycle (a new bitmap is made when it is null) at
     * the given sample size. The result is mutable, so it can be recycled the same way later.
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inBitmap = bitmapToRecycle;
        options.inSampleSize = sampleSize;
        return options;
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == null) {
            return 4;
        }
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
            case ARGB_4444:
                return 2;
            default:
                return 4;
        }
    }
}
