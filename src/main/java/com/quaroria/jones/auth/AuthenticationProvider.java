/*
 * Contract for the authentication backend that AuthenticationModel wraps: state queries, a change
 * signal whose property names the model matches, authenticate and logout.
 */
package com.quaroria.jones.auth;

import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;

public interface AuthenticationProvider {
    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();
    boolean isAuthenticated();
    boolean isAuthenticationEnabled();
    boolean isAuthenticationUsingWebView();
    boolean authenticate(String username, String password, String host) throws Exception;

    void logout();
}
