/*
 * A plain holder; the reader requires attributeToMatch and valueToMatch and sets attributeToSet to
 * "selected" when no set attribute is given.
 */
package com.quaroria.jones.articlemodel;

/**
 * Sets attributeToSet on the owner while the target overlay's attributeToMatch equals valueToMatch
 * (for example: a button is "selected" while a multi-state overlay's "state" is "s2").
 */
public class MatchOverlayBinding implements IOverlayBinding {

    public String target;
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
}
