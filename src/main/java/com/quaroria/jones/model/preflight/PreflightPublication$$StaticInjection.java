/*
 * Supplies the SignalFactory that PreflightPublication keeps in a static field and uses in init to
 * create its logo-change signal. attach looks up the binding, and inject, which must follow it,
 * stores the value.
 */
package com.quaroria.jones.model.preflight;

import com.quaroria.jones.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injection for {@link PreflightPublication}.
 */
public final class PreflightPublication$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override 
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
  }
  
  @Override
  public void inject() {
    PreflightPublication._signalFactory = _signalFactory.get();
  }
}
