package com.quaroria.jones.operation;

import com.quaroria.jones.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of members declared by {@link com.quaroria.jones.operation.SignInOperation}.
 */
public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation>
              implements MembersInjector<SignInOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignInOperation$$InjectAdapter() {
    // Only a members key: the constructor takes the username and password, so callers create the
    // operation and the graph injects the provider afterwards.
    super(null, "members/com.quaroria.jones.operation.SignInOperation", NOT_SINGLETON, SignInOperation.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.quaroria.jones.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    // Pulls in Operation's members binding; false means Operation need not have injected fields
    // itself.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.quaroria.jones.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(SignInOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    // The subclass field is set before the supertype's fields are injected.
    supertype.injectMembers(object);
  }

}
