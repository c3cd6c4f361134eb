/*
 * Read from an image overlay's hAlign attribute; CENTER when it is absent.
 */
package com.quaroria.jones.articlemodel;

/**
 * Where content narrower than its area is placed.
 */
public enum HorizontalJustification {
    LEFT,
    CENTER,
    RIGHT
}
