/*
 * An injectable, stateless singleton with only its empty constructor and no methods.
 */
package com.quaroria.jones.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Listed in the application module's injects; no present code calls a member of it.
 */
@Singleton
public class TimeUtils {

    @Inject
    public TimeUtils() {
    }
}
