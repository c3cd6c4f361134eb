/*
 * Describes audio that keeps playing in the background: its overlay, the title and subtext to
 * display, and its duration.
 */
package com.quaroria.jones.content.overlays;

import com.quaroria.jones.articlemodel.AudioOverlay;
import com.quaroria.jones.content.IPlayableContent;

/**
 * Audio that can go on playing in the background, with what the notification and the remote
 * control show of it.
 */
public interface AudioPlayable extends IPlayableContent {

    AudioOverlay getAudioOverlay();

    String getDisplayTitle();

    String getDisplaySubtext();

    /** Milliseconds; 0 while not known. */
    long getDuration();
}
