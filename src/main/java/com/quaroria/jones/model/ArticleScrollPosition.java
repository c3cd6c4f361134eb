/*
 * Three public constructors fill different parts of the same fields: a pixel position leaves the
 * fraction at 0 and scale at 1; a fraction position leaves the pixel offset at 0 and sets
 * FORCE_RECALCULATE_PIXELOFFSET; a web-view position leaves all indexes at 0. Only the options can
 * change after construction. Equality covers every field, while hashCode uses just the pixel
 * offset and indexes, which equal positions always share.
 */
package com.quaroria.jones.model;

import com.google.common.base.Objects;

/**
 * Scroll state inside an article: the unscaled pixel offset, the first and last visible tile
 * (page), the focused tile and, for HTML articles, the scale the offset was taken at. A position
 * built from a page fraction has no pixel offset yet and asks to have it recalculated.
 */
public class ArticleScrollPosition extends ScrollPosition {
    private static final long serialVersionUID = 1L;

    public enum ScrollPositionOptions {
        NONE,
        /** The pixel offset is to be computed from the focus index and the page fraction. */
        FORCE_RECALCULATE_PIXELOFFSET,
        /** The view resets its zoom and rebuilds its lifecycle windows for this position. */
        FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }

    /**
     * Shared by every user, so setting its options changes them for all of them.
     */
    public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

    private final int _pixelOffset;
    private final double _pageFractionOffset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;
    private final float _scaleFactor;
    private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    /**
     * The int and double overloads are told apart by argument type: a literal 0 picks this one,
     * 0.5 the fraction one.
     */
    public ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
        this(pixelOffset, 0, firstIndex, lastIndex, focusIndex, 1f);
    }

    public ArticleScrollPosition(double pageFractionOffset, int firstIndex, int lastIndex, int focusIndex) {
        this(0, pageFractionOffset, firstIndex, lastIndex, focusIndex, 1f);
        // Set after the delegating call, because the private constructor leaves options at NONE.
        _options = ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET;
    }

    /**
     * A position in a web view that scrolls as one page.
     */
    public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
        // Indexes are all 0, so two web-view positions differ only by pixel offset, scale and
        // options.
        this(pixelOffset, 0, 0, 0, 0, scaleFactor);
    }

    private ArticleScrollPosition(int pixelOffset, double pageFractionOffset, int firstIndex, int lastIndex,
                                  int focusIndex, float scaleFactor) {
        _pixelOffset = pixelOffset;
        _pageFractionOffset = pageFractionOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
        _scaleFactor = scaleFactor;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public double getPageFractionOffset() {
        return _pageFractionOffset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    public void setOptions(ScrollPositionOptions options) {
        _options = options;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ArticleScrollPosition)) {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) o;
        // Double.compare and Float.compare treat NaN as equal to itself and 0.0 as unequal to
        // -0.0, unlike ==.
        return equalsIntervalIndexWindow(other)
                && _pixelOffset == other._pixelOffset
                && Double.compare(_pageFractionOffset, other._pageFractionOffset) == 0
                && Float.compare(_scaleFactor, other._scaleFactor) == 0
                && _options == other._options;
    }

    /**
     * Compares the visible tiles and the focused tile only.
     */
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition scrollPosition) {
        // Null or a position of another type is never equal.
        if (!(scrollPosition instanceof ArticleScrollPosition)) {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) scrollPosition;
        return _firstIndex == other._firstIndex && _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
    }

    @Override
    public int hashCode() {
        // Leaves out fraction, scale and options: equal positions still hash alike, and positions
        // differing only in those share a hash.
        return Objects.hashCode(_pixelOffset, _firstIndex, _lastIndex, _focusIndex);
    }

    @Override
    public String toString() {
        return String.format("%s: offset %d, fraction %s, first %d, last %d, focus %d, scale %s, %s",
                getClass().getSimpleName(), _pixelOffset, _pageFractionOffset, _firstIndex, _lastIndex,
                _focusIndex, _scaleFactor, _options);
    }
}
