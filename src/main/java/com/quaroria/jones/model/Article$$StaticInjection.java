/*
 * Fills Article's static PersistenceManager: attach resolves the binding, and inject, which must
 * come after it, assigns the static field that Article.getDao relies on.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Article$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", Article.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Article._persistenceManager = _persistenceManager.get();
  }
}
