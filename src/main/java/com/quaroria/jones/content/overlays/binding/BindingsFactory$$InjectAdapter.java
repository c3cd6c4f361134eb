/*
 * Supplies BindingsFactory instances through its no-argument constructor under the class's provide
 * and members keys.
 */
package com.quaroria.jones.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<BindingsFactory>} implementation which uses constructor
 * injection.
 */
public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {

  public BindingsFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, so the graph can reuse one instance
    // although get builds a new one per call.
    super("com.quaroria.jones.content.overlays.binding.BindingsFactory", "members/com.quaroria.jones.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
  }

  @Override
  public BindingsFactory get() {
    BindingsFactory result = new BindingsFactory();
    return result;
  }

}
