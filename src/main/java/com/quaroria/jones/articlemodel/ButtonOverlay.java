/*
 * A plain holder; any of the three assets may stay null, as slideshow buttons without normal or
 * selected images show.
 */
package com.quaroria.jones.articlemodel;

/**
 * A button with normal, pressed (down) and selected images; what a click does is in its bindings.
 */
public class ButtonOverlay extends BindableOverlay {

    public Asset normalAsset;
    public Asset downAsset;
    public Asset selectedAsset;

    public ButtonOverlay(String id) {
        super(id);
    }
}
