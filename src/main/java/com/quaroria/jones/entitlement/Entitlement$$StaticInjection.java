/*
 * Sets Entitlement's static PersistenceManager from the object graph: attach fetches the binding,
 * and inject stores its value.
 */
package com.quaroria.jones.entitlement;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Entitlement$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  public Entitlement$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", Entitlement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Must run before Entitlement.getDao is first called, because getDao uses this field to create
    // the DAO.
    Entitlement._persistenceManager = _persistenceManager.get();
  }
}
