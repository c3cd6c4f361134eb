/*
 * Connects UnversionedReference to the Dagger object graph. attach resolves the signal factory,
 * background executor and operation factory bindings, and getDependencies reports them as
 * members-injection dependencies. get builds an instance with the package-private constructor and
 * fills those three fields through injectMembers. attach must run before get or injectMembers,
 * since the binding fields stay null until then.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // The provide key carries the type parameter T while the members key is the raw class name;
    // false marks the binding as not singleton, so each get returns a new object.
    super("com.quaroria.jones.model.joins.UnversionedReference<T>", "members/com.quaroria.jones.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override public UnversionedReference get() {
    // The no-argument constructor marks the reference as already persisted and persistable, as for
    // rows loaded from the database.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
