/*
 * Sets MasterAccount's static PersistenceManager from the object graph. attach resolves the
 * binding by its key, then inject writes its value into the static field that MasterAccount.getDao
 * uses to create its DAO, so inject needs attach to have run.
 */
package com.quaroria.jones.model.preflight;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injection for {@link MasterAccount}.
 */
public final class MasterAccount$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override 
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());
  }
  
  @Override
  public void inject() {
    MasterAccount._persistenceManager = _persistenceManager.get();
  }
}
