/*
 * Lets Dagger create LayoutCardTemplate instances; get calls the package-private constructor and
 * injects nothing.
 */
package com.quaroria.jones.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements Provider<LayoutCardTemplate> {

  public LayoutCardTemplate$$InjectAdapter() {
    super("com.quaroria.jones.model.joins.LayoutCardTemplate", "members/com.quaroria.jones.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
  }

  @Override
  public LayoutCardTemplate get() {
    // Such instances start marked persisted, with null layout and card template.
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }

}
