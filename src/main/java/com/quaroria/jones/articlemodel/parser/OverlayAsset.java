package com.quaroria.jones.articlemodel.parser;

import com.quaroria.jones.articlemodel.Dimension;

/**
 * Defaults to RASTER until a type is assigned; the other fields stay null until set.
 */
class OverlayAsset {
    /** Type of overlay asset */
    public AssetType type = AssetType.RASTER;
    /** Identifier for overlay asset */
    public String id;
    /** Tag used to reference this Overlay Asset */
    public String tag;
    /** Source URL for overlay asset */
    public String source;
    /** Total size of asset. Width and Height are relevent for RASTER images;
     *   Only height is relevent for RASTER_SEQUENCE */
    public Dimension size;
}
