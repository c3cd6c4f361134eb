package com.quaroria.jones.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.quaroria.jones.model.ContentElement;

/*
    Custom GlideUrl for ContentElement types.
 */
public class DpsGlideUrl extends GlideUrl {

    private final ContentElement _contentElement;
    private final String _originalUrl;

    public DpsGlideUrl(final ContentElement contentElement, final String downSampledUrl, final String originalUrl) {
        // GlideUrl only sees the down-sampled URL, so getCacheKey() returns that URL's key.
        super(downSampledUrl, Headers.DEFAULT);

        _contentElement = contentElement;
        _originalUrl = originalUrl;
    }

    public ContentElement getContentElement()
    {
        return _contentElement;
    }

    /**
     * Returns null when no original URL was given; callers check this before building a key.
     */
    public String getOriginalCacheKey() {
        String origCacheKey = null;
        if ( null != _originalUrl ) {
            // recreate the original cache key for the original image
            // if it is already a downsample version here
            final GlideUrl glideUrlOriginal = new GlideUrl(_originalUrl, Headers.DEFAULT);
            origCacheKey = glideUrlOriginal.getCacheKey();
        }
        return origCacheKey;
    }
}
