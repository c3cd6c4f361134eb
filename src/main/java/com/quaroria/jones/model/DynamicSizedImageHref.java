/*
 * Holds an image's full size href and a size-sorted map of smaller renditions, and picks among
 * them by the pixel size a view needs. Equality and hashing cover both parts.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.model.vo.LinkDescriptor;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * An image link with its down-sampled renditions, keyed by the rendition's longest edge in pixels.
 * getHrefForSize picks the smallest rendition that still covers the requested size.
 */
public class DynamicSizedImageHref implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String _defaultHref;
    /**
     * The sorted keys let getHrefForSize use ceilingEntry to find the smallest rendition that is
     * large enough.
     */
    private final TreeMap<Integer, String> _downSamples = new TreeMap<>();

    public DynamicSizedImageHref(LinkDescriptor link) {
        _defaultHref = link.href;
        if (link.downSamplesDescriptor != null && link.downSamplesDescriptor.downSamples != null) {
            // Copies the entries into this object's own map, so later changes to the descriptor's
            // map do not reach it.
            _downSamples.putAll(link.downSamplesDescriptor.downSamples);
        }
    }

    /**
     * The full size image.
     */
    public String getDefaultHref() {
        return _defaultHref;
    }

    /**
     * The smallest rendition whose edge is at least the longer side of width x height scaled by
     * sizePercent, or the full size image when none is that large or no size is known yet.
     */
    public String getHrefForSize(int width, int height, float sizePercent) {
        // With renditions 256, 512 and 1024, a 300 x 200 view at 1.5 needs ceil(450) = 450 and
        // gets 512. An 800 x 600 view at 1.5 needs 1200 and gets the full size image.
        int needed = (int) Math.ceil(Math.max(width, height) * sizePercent);
        Map.Entry<Integer, String> entry = needed <= 0 ? null : _downSamples.ceilingEntry(needed);
        return entry == null ? _defaultHref : entry.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicSizedImageHref)) {
            return false;
        }
        DynamicSizedImageHref other = (DynamicSizedImageHref) o;
        return Objects.equal(_defaultHref, other._defaultHref) && _downSamples.equals(other._downSamples);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_defaultHref, _downSamples);
    }
}
