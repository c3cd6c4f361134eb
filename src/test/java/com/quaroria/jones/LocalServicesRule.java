/*
 * A JUnit rule that starts the local services on the app's port before each test and stops them
 * afterwards, so every test gets its own started server.
 */
package com.quaroria.jones;

import org.junit.rules.ExternalResource;

import java.io.File;

import localservices.LocalServices;

/** Serves the local services' content on the port of the app's settings for each test of a class. */
public final class LocalServicesRule extends ExternalResource {

    private LocalServices _services;

    @Override
    protected void before() throws Throwable {
        _services = JobTestSupport.startLocalServices(new File("stubs/server/content"));
    }

    @Override
    protected void after() {
        _services.stop();
    }

    public LocalServices get() {
        return _services;
    }
}
