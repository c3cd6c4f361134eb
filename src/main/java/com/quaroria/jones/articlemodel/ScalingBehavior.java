/*
 * Read from an image overlay's scaling attribute; ISOMORPHIC is the default when it is absent.
 */
package com.quaroria.jones.articlemodel;

/**
 * How content is fitted into the area given to it: keeping its aspect ratio (ISOMORPHIC),
 * stretched on each axis (ANISOMORPHIC), or not fitted at all (NONE).
 */
public enum ScalingBehavior {
    NONE,
    ISOMORPHIC,
    ANISOMORPHIC
}
