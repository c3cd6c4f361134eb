/*
 * Lets the Dagger graph create VersionedEntityMimeTypes: the binding is registered as a singleton,
 * and get builds the instance with its no-argument constructor.
 */
package com.quaroria.jones.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes>
              implements Provider<VersionedEntityMimeTypes> {

  public VersionedEntityMimeTypes$$InjectAdapter() {
    super("com.quaroria.jones.operation.VersionedEntityMimeTypes", "members/com.quaroria.jones.operation.VersionedEntityMimeTypes", IS_SINGLETON, VersionedEntityMimeTypes.class);
  }

  /**
   * Returns a fully injected instance of this {@code Provider}'s
   * annotated class.
   */
  @Override
  public VersionedEntityMimeTypes get() {
    // The adapter holds no member bindings, so the instance is returned exactly as constructed.
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }

}
