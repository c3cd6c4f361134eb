/*
 * Marks an object stored through ORMLite that may need setup after being loaded and injected.
 */
package com.quaroria.jones.persistence;

/**
 * An object stored through ORMLite. When the object cache first receives one loaded from the
 * database, it injects the object and calls {@link #postConstruct()} if
 * {@link #shouldPostConstruct()} says so.
 */
public interface Persistent {

    void postConstruct();

    boolean shouldPostConstruct();
}
