/*
 * Provides new DistilledCardTemplate instances to the Dagger graph. The adapter injects no
 * instance members, so get just calls the constructor, whose field initializer already needs the
 * static SignalFactory.
 */
package com.quaroria.jones.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DistilledCardTemplate$$InjectAdapter
    extends Binding<DistilledCardTemplate>
    implements Provider<DistilledCardTemplate> {

  public DistilledCardTemplate$$InjectAdapter() {
    super("com.quaroria.jones.model.DistilledCardTemplate", "members/com.quaroria.jones.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
  }

  @Override
  public DistilledCardTemplate get() {
    DistilledCardTemplate result = new DistilledCardTemplate();
    return result;
  }

}
