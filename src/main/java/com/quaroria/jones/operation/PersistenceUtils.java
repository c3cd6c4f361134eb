/*
 * Empty injectable singleton that holds no state and offers no methods.
 */
package com.quaroria.jones.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {

    }
}
