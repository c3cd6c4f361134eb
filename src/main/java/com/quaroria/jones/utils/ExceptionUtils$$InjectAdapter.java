package com.quaroria.jones.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ExceptionUtils>} implementation which satisfies
 * Dagger's infrastructure requirements for constructing
 * {@code ExceptionUtils} with its dependencies.
 */
public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils>
        implements Provider<ExceptionUtils> {
    /**
     * Both are resolved in attach and must be set before get() is called.
     */
    private Binding<NetworkUtils> networkUtils;
    private Binding<FileUtils> fileUtils;

    /**
     * Creates the binding to inject {@code ExceptionUtils}.
     */
    public ExceptionUtils$$InjectAdapter() {
        // The true flag marks this binding as a singleton, in line with the @Singleton annotation
        // on the class.
        super("com.quaroria.jones.utils.ExceptionUtils", "members/com.quaroria.jones.utils.ExceptionUtils", true, ExceptionUtils.class);
    }

    /**
     * Links this binding to the networkUtils and fileUtils instances.
     * This step is where we lookup the dependencies on this injection.
     * 
     * @param linker the binding linker for linking not yet linked dependencies
     */
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The key strings must match the fully qualified names of the constructor parameter types.
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", ExceptionUtils.class, getClass()
                .getClassLoader());
        fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", ExceptionUtils.class, getClass()
                .getClassLoader());
    }

    /**
     * Adds the networkUtils and fileUtils bindings to the set of dependencies
     * for the {@code Binding<ExceptionUtils>} injector.
     * 
     * @param getBindings the bindings required for constructing new instances
     *            of {@code Binding<ExceptionUtils>}
     * @param injectMembersBindings the bindings required for injecting members
     *            of {@code Binding<ExceptionUtils>} and its supertypes
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These go in the get set because they are constructor arguments, unlike the members-only
        // adapters.
        getBindings.add(networkUtils);
        getBindings.add(fileUtils);
    }

    /**
     * Returns a new {@code ExceptionUtils} built from its dependencies.
     */
    public ExceptionUtils get() {
        // Builds the instance through the @Inject constructor in the order it declares its
        // parameters: network, then file.
        ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
        return result;
    }

}
