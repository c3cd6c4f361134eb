package com.quaroria.jones.collectionview.controller;

/**
 * This is a helper class to provide a target at which to place the ViewController,
 * and to carry the approach desired to load the article.
 */
public class LoadAtTarget {
    public final LoadAt.Type type;
    public final LoadAt.Target target;

    /**
     * This pairs a load approach with the target it applies to. Both fields are final, and either
     * one may be null.
     */
    public LoadAtTarget(LoadAt.Type type, LoadAt.Target target) {
        this.type = type;
        this.target = target;
    }
}
