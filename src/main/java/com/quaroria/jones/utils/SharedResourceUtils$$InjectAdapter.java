/*
 * Dagger binding for SharedResourceUtils; with no dependencies it needs no attach or
 * getDependencies step, and get returns a newly constructed instance.
 */
package com.quaroria.jones.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedResourceUtils$$InjectAdapter
        extends Binding<SharedResourceUtils> implements Provider<SharedResourceUtils> {

    public SharedResourceUtils$$InjectAdapter() {
        super("com.quaroria.jones.utils.SharedResourceUtils",
                "members/com.quaroria.jones.utils.SharedResourceUtils", true,
                SharedResourceUtils.class);
    }

    @Override
    public SharedResourceUtils get() {
        SharedResourceUtils result = new SharedResourceUtils();
        return result;
    }


}
