package com.quaroria.jones.operation;

import com.quaroria.jones.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of members declared by {@link com.quaroria.jones.operation.SignOutOperation}.
 */
public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation>
              implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignOutOperation$$InjectAdapter() {
    // Both a provide key and a members key, so the graph can create SignOutOperation itself as
    // well as inject an existing one.
    super("com.quaroria.jones.operation.SignOutOperation", "members/com.quaroria.jones.operation.SignOutOperation", NOT_SINGLETON, SignOutOperation.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.quaroria.jones.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
    // false means Operation need not declare injected fields of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.quaroria.jones.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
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
   * Returns a fully injected instance of this {@code Provider}'s
   * annotated class.
   */
  @Override
  public SignOutOperation get() {
    // The protected constructor is reachable because this class is in the same package.
    SignOutOperation result = new SignOutOperation();
    // Fields are set only after construction, so the constructor must not use
    // _authenticationProvider.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(SignOutOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
