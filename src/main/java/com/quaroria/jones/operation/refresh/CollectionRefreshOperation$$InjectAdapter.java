package com.quaroria.jones.operation.refresh;

import com.quaroria.jones.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members-only injector. It fills the field injected here, then hands the same object to the
 * superclass injector so inherited fields are filled too.
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation> {
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityRefreshOperation> supertype;

    public CollectionRefreshOperation$$InjectAdapter() {
        // The provide key is null because instances are built by hand with a collection argument.
        // This binding only injects fields and never constructs the object.
        super(null, "members/com.quaroria.jones.operation.refresh.CollectionRefreshOperation", false, CollectionRefreshOperation.class);
    }

    /**
     * Invoked before {@link #get} or {@link #injectMembers}. Implementations can
     * use the given linker to
     * {@linkplain Linker#requestBinding request bindings} which
     * will be provided to subsequent calls to {@link #get} or {@link
     * #injectMembers}.
     */
    @Override public void attach(Linker linker) {
        _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.quaroria.jones.operation.helpers.CollectionDependencyHelper", CollectionRefreshOperation.class, getClass().getClassLoader());
        // The "members/" key asks for the superclass's field injector rather than a way to
        // construct it.
        supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/com.quaroria.jones.operation.refresh.EntityRefreshOperation", CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Returns the binding's dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members bindings are listed, because this adapter never provides instances.
        injectMembersBindings.add(_helper);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the dependencies of {@code object}.
     */
    @Override public void injectMembers(CollectionRefreshOperation object) {
        object._helper = _helper.get();
        supertype.injectMembers(object);
    }
}
