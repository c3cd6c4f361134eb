/*
 * Three exclusive choices; BOTH allows portrait and landscape.
 */
package com.quaroria.jones.articlemodel;

/**
 * The device orientations a screen may be shown in.
 */
public enum SupportedOrientations {
    PORTRAIT_ONLY,
    LANDSCAPE_ONLY,
    BOTH
}
