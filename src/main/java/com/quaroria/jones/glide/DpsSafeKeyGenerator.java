/*
 * Gives the disk cache its file names. Each call gets a new MessageDigest, so one generator can
 * serve many threads without locking, and the same key always yields the same 64-character hex
 * name.
 */
package com.quaroria.jones.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns a Glide cache key into a file name: the SHA-256 of the key's disk cache bytes, in lower
 * case hex. The disk cache and pinned collections name their image files this way.
 */
@Singleton
public class DpsSafeKeyGenerator {

    @Inject
    public DpsSafeKeyGenerator() {
    }

    public String getSafeKey(final Key key) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The key writes its own bytes into the digest, so what is hashed depends on each Key
            // implementation; this call is where UnsupportedEncodingException is declared.
            key.updateDiskCacheKey(messageDigest);
            return Util.sha256BytesToHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // SHA-256 and UTF-8 are always there
            throw new IllegalStateException(e);
        }
    }
}
