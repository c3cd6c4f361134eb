package com.quaroria.jones.collectionview.view;

import com.quaroria.jones.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a method that injects dependencies into members.
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton>
        implements MembersInjector<InvalidateLifecycleButton> {
    /**
     * Resolved in attach, read in injectMembers.
     */
    private Binding<MemoryManager> _memoryManager;

    public InvalidateLifecycleButton$$InjectAdapter() {
        // The members key must name InvalidateLifecycleButton exactly for the linker to find this
        // adapter.
        super(null, "members/com.quaroria.jones.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
    }

    /**
     * Requests the bindings needed to inject the fields.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The key is MemoryManager's fully qualified name. The button class is passed as the
        // requester.
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.quaroria.jones.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
    }

    /**
     * Returns the binding's transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_memoryManager);
    }

    /**
     * Injects dependencies into the fields in {@code object}.
     */
    @Override
    public void injectMembers(InvalidateLifecycleButton object) {
        // Valid only after attach has run, since _memoryManager is set there.
        object._memoryManager = _memoryManager.get();
    }
}
