/*
 * Performs member injection for LayoutRefreshOperation. attach requests bindings for the entity
 * factory, the background executor and the EntityRefreshOperation members injector. injectMembers
 * sets the two layout fields, then delegates so that the superclass's fields, and through its
 * adapter those of Operation, get filled as well. attach must run before injectMembers.
 */
package com.quaroria.jones.operation.refresh;

import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation> {
    private Binding<EntityFactory> _entityFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityRefreshOperation> supertype;

    public LayoutRefreshOperation$$InjectAdapter() {
        super(null, "members/com.quaroria.jones.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
    }

    /**
     * Invoked before {@link #get} or {@link #injectMembers}. Implementations can
     * use the given linker to
     * {@linkplain Linker#requestBinding request bindings} which
     * will be provided to subsequent calls to {@link #get} or {@link
     * #injectMembers}.
     */
    @Override public void attach(Linker linker) {
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", LayoutRefreshOperation.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class, getClass().getClassLoader());
        supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/com.quaroria.jones.operation.refresh.EntityRefreshOperation", LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Returns the binding's dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members-injection dependencies are reported, since this binding never constructs
        // the operation.
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the dependencies of {@code object}.
     */
    @Override public void injectMembers(LayoutRefreshOperation object) {
        // This sets the factory field declared by LayoutRefreshOperation; the superclass declares
        // its own field with the same name, which the delegated injector fills separately.
        object._entityFactory = _entityFactory.get();
        object._executor = _executor.get();
        supertype.injectMembers(object);
    }
}
