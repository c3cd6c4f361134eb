/*
 * Dagger static injection that fills SharedResource's static _signalFactory and
 * _persistenceManager fields. attach resolves both bindings through the linker and must run before
 * inject, which assigns the resolved instances. It has to complete before any SharedResource is
 * constructed, because an instance field initializer there calls _signalFactory.createSignal().
 */
package com.quaroria.jones.model;

import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SharedResource$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", SharedResource.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", SharedResource.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Writes straight into SharedResource's static fields, so every instance uses these two
    // objects.
    SharedResource._signalFactory = _signalFactory.get();
    SharedResource._persistenceManager = _persistenceManager.get();
  }
}
