/*
 * Built from a sleep element, whose time attribute is required; loopCount is read from the same
 * element.
 */
package com.quaroria.jones.articlemodel;

/**
 * Waits timeInMs (times loopCount) before the next action of a sequence.
 */
public class SleepOverlayAction extends BaseOverlayAction {

    public final int timeInMs;

    public SleepOverlayAction(int timeInMs) {
        this.timeInMs = timeInMs;
    }
}
