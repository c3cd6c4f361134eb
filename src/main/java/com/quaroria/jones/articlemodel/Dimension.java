/*
 * A value type for pixel sizes: equality and hashing compare only width and height, so two
 * separately built 1024x768 sizes match, also as map keys.
 */
package com.quaroria.jones.articlemodel;

import java.io.Serializable;

/**
 * An immutable width and height in pixels. Stored serialized in the article table, so it stays
 * Serializable.
 */
public class Dimension implements Serializable {

    /**
     * Kept fixed so that sizes already stored keep deserializing.
     */
    private static final long serialVersionUID = 1L;

    /** A size with no area, used where no size is known yet. */
    public static final Dimension NULL = new Dimension(0, 0);

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * True when the size has no area.
     */
    public boolean isNull() {
        // Either side at zero or below counts, so 0x768 and -1x5 are both null, and NULL itself is
        // 0x0.
        return width <= 0 || height <= 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Dimension)) {
            return false;
        }
        Dimension that = (Dimension) other;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        // For example, 1024x768 hashes to 1024*31+768 = 32512.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
