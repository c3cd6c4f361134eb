/*
 * Maps template font names to Typeface objects through a synchronized cache, so each family name
 * is created once and reused by every later caller.
 */
package com.quaroria.jones.utils;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Resolves the font faces that card templates name to typefaces, once per name.
 */
@Singleton
public class FontUtils {

    /**
     * Keyed by the name exactly as given, untrimmed, so ' serif' and 'serif' become separate
     * entries for the same family; guarded by the method's lock.
     */
    private final Map<String, Typeface> _typefaces = new HashMap<String, Typeface>();

    @Inject
    public FontUtils() {
    }

    /**
     * The typeface of the named font family (for example "serif" or "sans-serif-condensed"), or
     * the default typeface when no name is given. A family the system lacks gives its default.
     */
    public synchronized Typeface getFontFace(String fontFace) {
        if (fontFace == null || fontFace.trim().isEmpty()) {
            return Typeface.DEFAULT;
        }
        Typeface typeface = _typefaces.get(fontFace);
        if (typeface == null) {
            typeface = Typeface.create(fontFace.trim(), Typeface.NORMAL);
            _typefaces.put(fontFace, typeface);
        }
        return typeface;
    }
}
