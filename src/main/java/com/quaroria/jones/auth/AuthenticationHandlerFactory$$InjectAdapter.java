/*
 * Dagger binding that builds AuthenticationHandlerFactory and injects the dagger.ObjectGraph into
 * it, giving the factory the graph it later uses to inject each handler it creates. attach
 * requests the ObjectGraph binding, and getDependencies reports it for member injection. get
 * constructs the factory, then sets _applicationGraph. attach has to come first.
 */
package com.quaroria.jones.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AuthenticationHandlerFactory}s.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
    implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {

  private Binding<ObjectGraph> _applicationGraph;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    super("com.quaroria.jones.auth.AuthenticationHandlerFactory", "members/com.quaroria.jones.auth.AuthenticationHandlerFactory", true,
        AuthenticationHandlerFactory.class);
  }

  @Override public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph",
        AuthenticationHandlerFactory.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }

  @Override public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationHandlerFactory object) {
    // Without this field, the factory's createAuthenticationHandler would throw
    // NullPointerException at its inject call.
    object._applicationGraph = _applicationGraph.get();
  }
}
