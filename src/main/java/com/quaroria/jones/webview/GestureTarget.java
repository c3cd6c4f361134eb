/*
 * Names the three possible targets of a gesture: WEBVIEW, CENTRAL or UNKNOWN.
 */
package com.quaroria.jones.webview;

/**
 * Target of a gesture
 */
public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
