package com.quaroria.jones.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<Entitlement>} implementation which satisfies
 * Dagger's infrastructure requirements by providing instances when requested.
 */
public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement> {

  public Entitlement$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so every get() returns a new instance.
    super("com.quaroria.jones.entitlement.Entitlement", "members/com.quaroria.jones.entitlement.Entitlement", false, Entitlement.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<Entitlement>}.
   */
  @Override
  public Entitlement get() {
    // No members injection is done here. The only injected field is static and is set separately.
    Entitlement result = new Entitlement();
    return result;
  }

}
