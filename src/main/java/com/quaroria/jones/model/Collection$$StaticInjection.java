package com.quaroria.jones.model;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code dagger.internal.StaticBinding}
 * implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * <ul>
 * <li>Injecting the type's static fields
 * </ul>
 *
 * <strong>Warning:</strong> The class name of this class is part of Dagger's SPI.
 * Do not reference this class except to make binding declarations.
 *
 * @see javax.inject.Inject
 * @see dagger.Module
 * @see dagger.Provides
 */
public final class Collection$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Requested for the static field Collection._persistenceManager.
    this._persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Must run before Collection.getDao is first called, because getDao dereferences this field.
    Collection._persistenceManager = this._persistenceManager.get();
  }
}
