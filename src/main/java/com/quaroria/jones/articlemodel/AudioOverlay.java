/*
 * A data holder filled by the article reader. Source and uri locate the sound, the autoStart
 * fields say when it begins, and the two asset lists give the images for each control state.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A sound with a play/pause control in the overlay bounds: playAssets are shown while it can be
 * started, pauseAssets while it plays.
 */
public class AudioOverlay extends BindableOverlay {

    /** The manifest href of a local sound, or the URL of a streamed one. */
    public String source;
    public Uri uri;
    public boolean autoStart = false;
    /** Milliseconds. */
    public int autoStartDelay = 0;
    public final List<Asset> playAssets = new ArrayList<Asset>();
    public final List<Asset> pauseAssets = new ArrayList<Asset>();

    public AudioOverlay(String id) {
        super(id);
    }
}
