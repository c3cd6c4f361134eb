/*
 * Fills PreflightModel's static SignalFactory field: attach looks up the binding by class-name key
 * and inject stores its instance. The PreflightModel constructor calls createSignal on that field,
 * so inject must run before any model is built.
 */
package com.quaroria.jones.preflightview;

import com.quaroria.jones.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger auto generated static injector for PreflightModel.
 */
public final class PreflightModel$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PreflightModel._signalFactory = _signalFactory.get();
  }
}
