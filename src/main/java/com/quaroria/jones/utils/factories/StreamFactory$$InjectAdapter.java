/*
 * Dagger binding that supplies StreamFactory by calling its no-argument constructor; with no
 * injected members, get only constructs, and the true flag marks it singleton.
 */
package com.quaroria.jones.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    super("com.quaroria.jones.utils.factories.StreamFactory", "members/com.quaroria.jones.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    StreamFactory result = new StreamFactory();
    return result;
  }
}
