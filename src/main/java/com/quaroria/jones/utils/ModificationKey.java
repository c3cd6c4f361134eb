package com.quaroria.jones.utils;

/**
 * A token handed to the operation that may change an object's state. Keys compare by identity,
 * so only the very key an owner handed out validates.
 */
public final class ModificationKey {
}
