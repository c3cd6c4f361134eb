/*
 * Creates a disk cache through DpsDiskLruCacheWrapper and stores an entry under a key built the
 * way Glide's engine builds one. The test then reads it back with a DpsOriginalKey made from the
 * same URL's cache key, which shows that both keys lead to the same file. A writer can report a
 * failed write even after writing the file, and such an entry must not be found. The safe-key
 * generator's output for the image URL is checked against a fixed SHA-256 hex string.
 */
package com.quaroria.jones.glide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Glide stores a fetched image under its source key; pinning looks it up with a DpsOriginalKey
 * of the same URL, and names the pinned copy by the same safe key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DpsDiskLruCacheWrapperTest {

    /**
     * One temporary folder serves the whole class, and each test makes its own subfolder in it, so
     * the caches do not share files.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static final String URL = "http://127.0.0.1:8080/publication/p1/collection/top/thumbnail.jpg";
    private static final byte[] IMAGE = {1, 2, 3, 4};

    /** The key under which Glide's engine caches the source data of a fetcher with this id. */
    private static Key glideSourceKey(String id) throws Exception {
        // Glide's OriginalKey cannot be reached from outside its package, so its (id, signature)
        // constructor is called through reflection.
        Constructor<?> constructor = Class.forName("com.bumptech.glide.load.engine.OriginalKey")
                .getDeclaredConstructor(String.class, Key.class);
        constructor.setAccessible(true);
        return (Key) constructor.newInstance(id, EmptySignature.obtain());
    }

    private static DpsOriginalKey pinningKey(String url) {
        return new DpsOriginalKey(new GlideUrl(url).getCacheKey(), EmptySignature.obtain());
    }

    /**
     * The bytes are always written; the returned flag alone decides whether the cache keeps the
     * entry, so false models a write that reports failure after writing.
     */
    private static DiskCache.Writer writer(final byte[] bytes, final boolean succeeds) {
        return new DiskCache.Writer() {
            @Override
            public boolean write(File file) {
                try {
                    Files.write(bytes, file);
                } catch (IOException e) {
                    return false;
                }
                return succeeds;
            }
        };
    }

    @Test
    public void safeKeyOfAnImageUrlIsTheSha256OfTheUrl() {
        // The key is the 64-character lowercase hex form of the hash.
        assertEquals("007ce12e7ca7f26a58164e6e1b02fa2a0731abe3149493b5c50f86280633f13f",
                new DpsSafeKeyGenerator().getSafeKey(pinningKey(URL)));
    }

    @Test
    public void imageCachedByGlideIsFoundWithThePinningKey() throws Exception {
        // The maximum size is 1024 × 1024 = 1048576 bytes, far more than the four bytes written.
        final DiskCache cache = DpsDiskLruCacheWrapper.get(FOLDER.newFolder(), 1024 * 1024);
        cache.put(glideSourceKey(URL), writer(IMAGE, true));

        // The no-argument get() must return the cache just created, because the entry put through
        // that cache is found here.
        final File file = DpsDiskLruCacheWrapper.get().get(pinningKey(URL));
        assertArrayEquals(IMAGE, Files.toByteArray(file));
        // Adding a query to the URL gives a different key and so a miss, which shows the whole URL
        // goes into the key.
        assertNull(DpsDiskLruCacheWrapper.get().get(pinningKey(URL + "?2")));
    }

    @Test
    public void failedWriteLeavesNothingInTheCache() throws Exception {
        final DiskCache cache = DpsDiskLruCacheWrapper.get(FOLDER.newFolder(), 1024 * 1024);
        final String url = URL + "?failed";
        cache.put(glideSourceKey(url), writer(IMAGE, false));

        // The file was written, but the writer returned false, so the lookup must find nothing.
        assertNull(cache.get(pinningKey(url)));
    }
}
