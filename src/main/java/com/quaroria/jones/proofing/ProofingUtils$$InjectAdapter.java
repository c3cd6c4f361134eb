/*
 * Gives Dagger a way to build ProofingUtils through its no-argument constructor. The class has no
 * injected fields, so get() only returns a new object.
 */
package com.quaroria.jones.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding and provider for {@link com.quaroria.jones.proofing.ProofingUtils}, created through its
 * no-arguments constructor.
 */
public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {

    // No arg constructor.
    public ProofingUtils$$InjectAdapter() {
        // true marks this binding as a singleton, so the graph keeps a single instance.
        super("com.quaroria.jones.proofing.ProofingUtils", "members/com.quaroria.jones.proofing.ProofingUtils",
                true, ProofingUtils.class);
    }

    // Provider method.
    @Override
    public ProofingUtils get() {
        ProofingUtils result = new ProofingUtils();
        return result;
    }
}
