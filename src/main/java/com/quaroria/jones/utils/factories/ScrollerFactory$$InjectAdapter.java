/*
 * Dagger binding that supplies ScrollerFactory by calling its no-argument constructor; with no
 * injected members, get only constructs, and the true flag marks the binding as singleton.
 */
package com.quaroria.jones.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    super("com.quaroria.jones.utils.factories.ScrollerFactory", "members/com.quaroria.jones.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    ScrollerFactory result = new ScrollerFactory();
    return result;
  }
}
