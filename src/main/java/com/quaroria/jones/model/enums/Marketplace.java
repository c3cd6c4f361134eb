/*
 * Two marketplace values, GOOGLE and NONE, with no extra behaviour.
 */
package com.quaroria.jones.model.enums;

public enum Marketplace {
    GOOGLE, NONE;
}
