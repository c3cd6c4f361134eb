/*
 * Signs a user in when the operation runs, by passing the username and password held since
 * construction to the injected authentication provider.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignInOperation extends Operation<Void> {
    @Inject
    AuthenticationProvider _authenticationProvider;
    private final String _username;
    private final String _password;

    protected SignInOperation(String username, String password) {
        super(true);

        _username = username;
        _password = password;

        // Sets the inherited flag after the base constructor has run, so this value replaces any
        // the base constructor assigned.
        _isCancelable = true;
    }

    @Override
    protected void doWork() throws Throwable {
        _authenticationProvider.authenticate(_username, _password, null);
    }
}
