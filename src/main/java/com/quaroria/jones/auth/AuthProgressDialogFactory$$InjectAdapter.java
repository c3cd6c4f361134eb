/*
 * Dagger binding for AuthProgressDialogFactory. The factory has no injected members, so the
 * binding only implements Provider, and get just calls the no-arg constructor.
 */
package com.quaroria.jones.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link AuthProgressDialogFactory}s.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
    implements Provider<AuthProgressDialogFactory> {

  public AuthProgressDialogFactory$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the class's @Singleton.
    super("com.quaroria.jones.auth.AuthProgressDialogFactory", "members/com.quaroria.jones.auth.AuthProgressDialogFactory", true,
        AuthProgressDialogFactory.class);
  }

  @Override public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();
    return result;
  }
}
