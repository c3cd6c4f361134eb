/*
 * Logs the current user out through the injected authentication provider; the adapter constructs
 * the operation and then fills that field by member injection.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignOutOperation extends Operation<Void> {
    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignOutOperation() {
        super(true);
    }

    @Override
    protected void doWork() throws Throwable {
        _authenticationProvider.logout();
    }
}
