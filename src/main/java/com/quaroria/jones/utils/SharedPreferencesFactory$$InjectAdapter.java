/*
 * Dagger binding for SharedPreferencesFactory, whose @Inject constructor takes no arguments, so
 * attach and getDependencies are not overridden and get simply constructs a new instance.
 */
package com.quaroria.jones.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter
        extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

    public SharedPreferencesFactory$$InjectAdapter() {
        // The true singleton flag matches the class's @Singleton annotation.
        super("com.quaroria.jones.utils.SharedPreferencesFactory",
                "members/com.quaroria.jones.utils.SharedPreferencesFactory", true,
                SharedPreferencesFactory.class);
    }

    @Override
    public SharedPreferencesFactory get() {
        SharedPreferencesFactory result = new SharedPreferencesFactory();
        return result;
    }


}
