/*
 * Lets Dagger both build MasterAccount objects and fill in their injected field. attach looks up
 * the BackgroundExecutor binding, getDependencies reports it, and get creates an account with the
 * no-argument constructor and passes it to injectMembers. attach has to run first, since get and
 * injectMembers read the binding it stores.
 */
package com.quaroria.jones.model.preflight;

import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Houses the bindings to construct MasterAccounts.
 */
public final class MasterAccount$$InjectAdapter
    extends Binding<MasterAccount> implements MembersInjector<MasterAccount>, Provider<MasterAccount> {
  private Binding<BackgroundExecutor> _executor;

  public MasterAccount$$InjectAdapter() {
    // The first key lets the graph provide new accounts, the members/ key lets it inject existing
    // ones, and false means each get returns a fresh instance.
    super("com.quaroria.jones.model.preflight.MasterAccount", "members/com.quaroria.jones.model.preflight.MasterAccount", false, MasterAccount.class);
  }
  
  @Override 
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }
  
  @Override 
  public MasterAccount get() {
    MasterAccount result = new MasterAccount();
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(MasterAccount object) {
    object._executor = _executor.get();
  }
}
