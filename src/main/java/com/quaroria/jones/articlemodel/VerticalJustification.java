/*
 * Read from an image overlay's vAlign attribute; CENTER when it is absent.
 */
package com.quaroria.jones.articlemodel;

/**
 * Where content shorter than its area is placed.
 */
public enum VerticalJustification {
    TOP,
    CENTER,
    BOTTOM
}
