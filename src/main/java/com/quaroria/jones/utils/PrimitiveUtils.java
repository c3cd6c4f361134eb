/*
 * Unboxes nullable wrapper values into primitives, substituting false, a caller's default, -1 or
 * -1.0f when the value is null.
 */
package com.quaroria.jones.utils;

public class PrimitiveUtils {

    public static boolean safeAssign(Boolean value) {
        return (value != null) ? value : false;
    }

    public static boolean safeAssign(Boolean value, boolean defaultValue) {
        return (value != null) ? value : defaultValue;
    }

    /**
     * The -1 fallback means a caller cannot tell a null input from a real -1.
     */
    public static int safeAssign(Integer value) {
        return (value != null) ? value : -1;
    }

    public static float safeAssign(Float value) {
        return (value != null) ? value : -1.0f;
    }

}
