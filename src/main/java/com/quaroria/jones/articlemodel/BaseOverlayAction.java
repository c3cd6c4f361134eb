/*
 * The root of the action tree that bindings hold; every action starts with loopCount 1, a single
 * run.
 */
package com.quaroria.jones.articlemodel;

/**
 * Something a binding does. loopCount is how many times a group or a sleep repeats.
 */
public abstract class BaseOverlayAction {

    public int loopCount = 1;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
