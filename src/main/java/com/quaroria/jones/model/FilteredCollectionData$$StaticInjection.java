/*
 * Fills the static PersistenceManager that FilteredCollectionData uses to build its shared dao.
 * `attach` resolves the binding and `inject` stores it. `inject` must run before the first
 * `getDao` call, which dereferences that field.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;
  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", com.quaroria.jones.model.FilteredCollectionData.class, getClass().getClassLoader());
  }
  
  @Override
  public void inject() {
    com.quaroria.jones.model.FilteredCollectionData._persistenceManager = _persistenceManager.get();
  }
}
