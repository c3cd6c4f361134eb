/*
 * Dagger binding that constructs PreferencesService with its one constructor dependency. The
 * linker first calls attach to resolve the SharedPreferencesFactory binding by its key,
 * getDependencies reports that binding so the graph can link it, and get then builds a new
 * instance from the factory binding's value, so attach must run before get.
 */
package com.quaroria.jones.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService>
        implements Provider<PreferencesService> {
    private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

    public PreferencesService$$InjectAdapter() {
        // Arguments are the provider key, the members-injection key, the singleton flag (true,
        // matching @Singleton) and the class whose loader is used.
        super("com.quaroria.jones.utils.PreferencesService",
                "members/com.quaroria.jones.utils.PreferencesService", true, PreferencesService.class);
    }

    @Override
    public void attach(Linker linker) {
        sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.quaroria.jones.utils.SharedPreferencesFactory",
                PreferencesService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Added to getBindings rather than injectMembersBindings because the factory is a
        // constructor argument, not an injected field.
        getBindings.add(sharedPreferencesFactory);
    }

    @Override
    public PreferencesService get() {
        PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
        return result;
    }


}
