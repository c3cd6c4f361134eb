package com.quaroria.jones.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<PersistenceUtils>} implementation, which allows
 * obtaining instances for {@code @Injected} {@code PersistenceUtils}s.
 * <p>
 * Note that this implementation does not support field, method or other
 * injections.
 * 
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

    /**
     * A provision binding with no dependencies, so attach and getDependencies are not overridden.
     * The true flag makes it a singleton.
     */
    public PersistenceUtils$$InjectAdapter() {
        super("com.quaroria.jones.operation.PersistenceUtils", "members/com.quaroria.jones.operation.PersistenceUtils", true, PersistenceUtils.class);
    }

    @Override
    public PersistenceUtils get() {
        PersistenceUtils result = new PersistenceUtils();
        return result;
    }

}
