/*
 * Fills Layout's static persistence manager from the Dagger graph. attach requests the binding,
 * and inject, which needs attach to have run first, writes the value into the static field that
 * Layout.getDao uses.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Layout$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", Layout.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Layout._persistenceManager = _persistenceManager.get();
  }

}
