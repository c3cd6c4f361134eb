/*
 * The base for start, stop and pause, which add nothing but their type; target comes from the
 * element's target attribute and may be null.
 */
package com.quaroria.jones.articlemodel;

/**
 * An action carried out by an overlay: the one named by target, or the binding's owner when
 * target is null.
 */
public abstract class OverlayAction extends BaseOverlayAction {

    public String target;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + target + ")";
    }
}
