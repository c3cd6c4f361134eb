package com.quaroria.jones.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ExtensibilityUtils>} implementation which satisfies
 * Dagger's infrastructure requirements for constructing
 * {@code ExtensibilityUtils} and injecting its annotated fields.
 */
public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils>
        implements MembersInjector<ExtensibilityUtils>, Provider<ExtensibilityUtils> {
    /**
     * Resolved in attach; get() and injectMembers rely on it being set.
     */
    private Binding<PreferencesService> _preferencesService;

    /**
     * Creates the binding to inject {@code ExtensibilityUtils}.
     */
    public ExtensibilityUtils$$InjectAdapter() {
        // Registered under both a provide key and a members key, so it can construct the class and
        // inject existing instances.
        super("com.quaroria.jones.utils.ExtensibilityUtils", "members/com.quaroria.jones.utils.ExtensibilityUtils", true,
                ExtensibilityUtils.class);
    }

    /**
     * Links this binding to the preferencesService instance.
     * This step is where we lookup the dependencies on this injection.
     * 
     * @param linker the binding linker for linking not yet linked dependencies
     */
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService",
                ExtensibilityUtils.class, getClass().getClassLoader());
    }

    /**
     * Adds the preferencesService binding to the set of dependencies for the
     * {@code Binding<ExtensibilityUtils>} injector.
     * 
     * @param getBindings the bindings required for constructing new instances
     *            of {@code Binding<ExtensibilityUtils>}
     * @param injectMembersBindings the bindings required for injecting members
     *            of {@code Binding<ExtensibilityUtils>} and its supertypes
     */
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // Only listed as a members dependency because the class has a no-argument constructor and
        // takes the service by field.
        injectMembersBindings.add(_preferencesService);
    }

    /**
     * Injects fields annotated for injection.
     */
    public void injectMembers(ExtensibilityUtils object) {
        object._preferencesService = _preferencesService.get();
    }

    /**
     * Returns a new {@code ExtensibilityUtils} with its fields injected.
     */
    public ExtensibilityUtils get() {
        // Field injection follows construction, so _preferencesService is null inside the
        // constructor.
        ExtensibilityUtils result = new ExtensibilityUtils();
        injectMembers(result);
        return result;
    }

}
