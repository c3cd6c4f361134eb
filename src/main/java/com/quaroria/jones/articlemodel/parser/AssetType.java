/*
 * Maps the "type" attribute of an asset element to one of three kinds. toString gives each
 * constant's exact XML spelling, and fromString walks the constants looking for that spelling.
 */
package com.quaroria.jones.articlemodel.parser;

/**
 * The kind of file an asset element names, from its "type" attribute.
 */
public enum AssetType {
    RASTER("raster"),
    PDF("pdf"),
    HTML("html");

    private final String _name;

    AssetType(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Exact, case-sensitive match; null or unknown values throw IllegalArgumentException.
     */
    public static AssetType fromString(final String value) {
        if (value != null) {
            for (AssetType type : AssetType.values()) {
                if (value.equals(type.toString())) {
                    return type;
                }
            }
        }
        // Null also ends up here, because the loop is skipped, so the message then reads "Unknown
        // asset type null".
        throw new IllegalArgumentException("Unknown asset type " + value);
    }
}
