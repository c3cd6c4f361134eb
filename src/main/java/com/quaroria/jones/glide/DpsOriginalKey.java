package com.quaroria.jones.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A class for creating an unique cache key for the original image to load it from the
 * disk cache when downgrading an image.
 */
public class DpsOriginalKey implements Key {
    private final String id;
    private final Key signature;

    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    /**
     * Both fields take part in equals and hashCode, and neither may be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DpsOriginalKey that = (DpsOriginalKey) o;

        if (!id.equals(that.id)) return false;
        if (!signature.equals(that.signature)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The id bytes go first, then the signature, so an equal pair always gives the same
        // digest. UTF-8 keeps the bytes independent of the platform charset.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
