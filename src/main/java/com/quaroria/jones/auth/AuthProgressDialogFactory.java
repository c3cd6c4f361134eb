package com.quaroria.jones.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for constructing empty {@link AuthProgressDialog}s.
 */
@Singleton
public class AuthProgressDialogFactory {
    /**
     * Simple constructor
     */
    @Inject
    public AuthProgressDialogFactory() {
        // Do nothing
    }

    /**
     * Create a new {@link AuthProgressDialog}.  It will be initialized but _not_
     * injected.
     */
    public AuthProgressDialog createAuthProgressDialog() {
        // The dialog is returned without injection, so callers that need its dependencies must
        // inject it themselves.
        return new AuthProgressDialog();
    }
}
