/*
 * A frame list with playback settings. The reader requires at least one frame, and frames play in
 * the order of their asset elements; at the default 12 frames a second, 24 frames take two
 * seconds.
 */
package com.quaroria.jones.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Images shown one after the other in the overlay bounds (a turntable or a short animation):
 * played at framesPerSecond when started, and turned frame by frame with a swipe.
 */
public class ImageSequenceOverlay extends Overlay {

    public final List<Asset> assets = new ArrayList<Asset>();
    public boolean autoStart = false;
    /** Milliseconds. */
    public int autoStartDelay = 0;
    public int framesPerSecond = 12;
    /** How many times the sequence plays when started; a negative count loops forever. */
    public int loopCount = 1;
    public boolean swipeEnabled = true;

    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
