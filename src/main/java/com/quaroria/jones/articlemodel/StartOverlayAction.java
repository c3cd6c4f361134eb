package com.quaroria.jones.articlemodel;

/**
 * Asks the target overlay to start: play a video or audio, run a slideshow, click a button.
 */
public class StartOverlayAction extends OverlayAction {
}
