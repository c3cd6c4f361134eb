/*
 * Fills the static PersistenceManager field of CollectionElement: attach requests the binding from
 * the linker and inject stores its value, so attach must come before inject, and getDao relies on
 * inject having run.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    CollectionElement._persistenceManager = _persistenceManager.get();
  }
}
