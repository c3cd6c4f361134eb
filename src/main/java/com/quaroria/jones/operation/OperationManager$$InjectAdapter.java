/*
 * Dagger binding that builds OperationManager through its constructor. attach resolves the
 * BackgroundExecutor binding by key, getDependencies reports that binding, and get builds a new
 * manager with the executor that binding provides. attach has to run before get, since executor is
 * set only there.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OperationManager>} implementation, which allows
 * obtaining instances for {@code @Injected} {@code OperationManager}s.
 * <p>
 * Note that this implementation does not support field, method or other
 * injections.
 * 
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements
        Provider<OperationManager> {
    private Binding<BackgroundExecutor> executor;

    public OperationManager$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching the class's @Singleton
        // annotation.
        super("com.quaroria.jones.operation.OperationManager", "members/com.quaroria.jones.operation.OperationManager", true,
                OperationManager.class);
    }

    @Override
    public void attach(Linker linker) {
        executor = (Binding<BackgroundExecutor>) linker
                .requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", OperationManager.class,
                        getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Added to getBindings rather than injectMembersBindings because the executor is a
        // constructor argument, not an injected field.
        getBindings.add(executor);
    }

    @Override
    public OperationManager get() {
        OperationManager result = new OperationManager(executor.get());
        return result;
    }

}
