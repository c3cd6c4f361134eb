/*
 * Pairs an event type, of which CLICK is the only one, with one action; several actions come
 * wrapped in a SEQUENCE group.
 */
package com.quaroria.jones.articlemodel;

/**
 * Runs an action when the target overlay (the owner itself when target is null) fires an event.
 */
public class OnEventOverlayBinding implements IOverlayBinding {

    public enum Type {
        CLICK
    }

    public final Type type;
    public String target;
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type) {
        this.type = type;
    }
}
