/*
 * Dagger binding that builds LocalSettingsReader by passing a Context into its constructor. attach
 * resolves the Context binding, and get calls it for each new instance. It implements only
 * Provider, not MembersInjector, because the class has no injected fields.
 */
package com.quaroria.jones.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * LocalSettingsReader Adapter
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
                                implements Provider<LocalSettingsReader> {
    private Binding<Context> context;

    public LocalSettingsReader$$InjectAdapter() {
        super("com.quaroria.jones.configuration.LocalSettingsReader", "members/com.quaroria.jones.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Placed in the get set because the Context is needed to construct the instance, not to
        // inject members afterwards.
        getBindings.add(context);
    }

    @Override
    public LocalSettingsReader get() {
        LocalSettingsReader result = new LocalSettingsReader(context.get());
        return result;
    }

}
