/*
 * Sets the static DistilledCardTemplate._signalFactory field: attach resolves the SignalFactory
 * binding, and inject stores its instance. This must happen before any DistilledCardTemplate is
 * constructed, because instance initialization calls createSignal on that field.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
