/*
 * Fills the static persistence manager field of UnversionedReference from the Dagger graph; attach
 * resolves the binding first, then inject assigns its value.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UnversionedReference$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // UnversionedReference.getDao dereferences this field, so this injection must come before the
    // first DAO request.
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
