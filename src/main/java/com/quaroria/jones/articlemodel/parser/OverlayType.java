/*
 * Overlay kinds, each paired with the exact lowercase text used to name it; fromString maps that
 * text back to the constant.
 */
package com.quaroria.jones.articlemodel.parser;

public enum OverlayType {
    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    OverlayType(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Case-sensitive exact match over all constants: "360" gives IMAGE_SEQUENCE and "scrollable
     * frame" gives SCROLLABLE_FRAME, while "Video" or null throws IllegalArgumentException.
     */
    public static OverlayType fromString(final String value) {
        if(value != null) {
            for(OverlayType type: OverlayType.values()) {
                if(value.equals(type.toString())) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
