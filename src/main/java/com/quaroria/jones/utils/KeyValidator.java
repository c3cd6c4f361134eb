/*
 * A single yes-or-no check that an owner runs on each offered key.
 */
package com.quaroria.jones.utils;

/**
 * Decides whether a {@link ModificationKey} may change the object that owns this validator.
 */
public interface KeyValidator {

    boolean validateKey(ModificationKey key);
}
