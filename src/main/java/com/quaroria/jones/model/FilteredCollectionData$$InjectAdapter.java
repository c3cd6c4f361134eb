/*
 * Supplies FilteredCollectionData instances to the dagger object graph and fills their injected
 * fields. `attach` resolves the SignalFactory and BackgroundExecutor bindings. `get` builds an
 * object with the package-private no-argument constructor and then calls `injectMembers`. `attach`
 * must run before `get` or `injectMembers`, because both read the bindings it sets.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements MembersInjector<FilteredCollectionData>, Provider<FilteredCollectionData> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  
  public FilteredCollectionData$$InjectAdapter() {
    // The `false` argument marks the binding as not a singleton, so each `get` builds a new
    // instance.
    super("com.quaroria.jones.model.FilteredCollectionData", "members/com.quaroria.jones.model.FilteredCollectionData", false, com.quaroria.jones.model.FilteredCollectionData.class);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.quaroria.jones.signal.SignalFactory", com.quaroria.jones.model.FilteredCollectionData.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", com.quaroria.jones.model.FilteredCollectionData.class, getClass().getClassLoader());
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are member dependencies because the constructor used by `get` takes no
    // arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }
  
  @Override
  public FilteredCollectionData get() {
    // That constructor marks the object as persisted, so it is not written until a setter clears
    // the flag.
    com.quaroria.jones.model.FilteredCollectionData result = new com.quaroria.jones.model.FilteredCollectionData();
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(FilteredCollectionData object) {
    // Assigns the package-private fields directly. They must be set before `postConstruct` or
    // `backgroundPersist` uses them.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
