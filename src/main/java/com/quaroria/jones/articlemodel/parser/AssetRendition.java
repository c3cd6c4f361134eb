/*
 * Holds one rendition read from the article XML as its asset type, its source string, its size and
 * the Asset built from it, all final and set only by the package-private constructor.
 */
package com.quaroria.jones.articlemodel.parser;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.Dimension;

/**
 * One rendition of a content stack entry as read from the article XML, and the asset made of it.
 */
public class AssetRendition {

    public final AssetType type;
    public final String source;
    public final Dimension size;
    public final Asset asset;

    AssetRendition(AssetType type, String source, Dimension size, Asset asset) {
        this.type = type;
        this.source = source;
        this.size = size;
        this.asset = asset;
    }
}
