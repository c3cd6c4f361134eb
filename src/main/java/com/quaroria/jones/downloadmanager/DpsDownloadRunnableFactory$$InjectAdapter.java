package com.quaroria.jones.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of static dependencies, and a factory for constructing
 * instances.
 */
public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory> implements Provider<DpsDownloadRunnableFactory> {

  public DpsDownloadRunnableFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton, so the graph hands out one shared factory.
    super("com.quaroria.jones.downloadmanager.DpsDownloadRunnableFactory", "members/com.quaroria.jones.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
  }

  /**
   * Returns a new {@code DpsDownloadRunnableFactory} instance with all
   * dependencies injected.
   *
   * @return a new {@code DpsDownloadRunnableFactory} instance with all
   *     dependencies injected.
   */
  @Override
  public DpsDownloadRunnableFactory get() {
    // There are no members to inject, so construction alone completes the instance.
    DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
    return result;
  }
}
