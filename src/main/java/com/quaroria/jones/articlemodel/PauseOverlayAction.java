package com.quaroria.jones.articlemodel;

/**
 * Asks the target overlay to pause where it is.
 */
public class PauseOverlayAction extends OverlayAction {
}
