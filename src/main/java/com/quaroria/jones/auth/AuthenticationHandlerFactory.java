package com.quaroria.jones.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating AuthenticationHandlers so that they may be created and
 * injected appropriately. The {@link NativeAuthenticationFragment}s that use it
 * should inject their own instances of it to be used in constructing new
 * handlers.
 */
@Singleton
public class AuthenticationHandlerFactory {

    /**
     * Simple constructor
     */
    @Inject
    public AuthenticationHandlerFactory() {
        // Do nothing
    }

    /**
     * Creates an AuthenticationHandler and asks the DI framework to inject any
     * needed dependencies.
     */
    public AuthenticationHandler createAuthenticationHandler(NativeAuthenticationFragment authFragment) {
        // The constructor throws IllegalArgumentException for a null fragment, before any
        // injection happens.
        final AuthenticationHandler handler = new AuthenticationHandler(authFragment);
        // Injection follows construction, so the handler's constructor must not use injected
        // fields.
        _applicationGraph.inject(handler);
        return handler;
    }

    /**
     * The application graph is injected so handlers can get their fields filled after
     * construction.
     */
    @Inject
    ObjectGraph _applicationGraph;
}
