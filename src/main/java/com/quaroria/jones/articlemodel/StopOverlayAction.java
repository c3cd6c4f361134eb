package com.quaroria.jones.articlemodel;

/**
 * Asks the target overlay to stop and go back to its start.
 */
public class StopOverlayAction extends OverlayAction {
}
