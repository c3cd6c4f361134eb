/*
 * Fills the static persistence manager field of LayoutCardTemplate from the Dagger graph: attach
 * must run first to resolve the binding, then inject copies its value.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Until this runs, LayoutCardTemplate.getDao would dereference a null manager on its first
    // call.
    LayoutCardTemplate._persistenceManager = _persistenceManager.get();
  }
}
