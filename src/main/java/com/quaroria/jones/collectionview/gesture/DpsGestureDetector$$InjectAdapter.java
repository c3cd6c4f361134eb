/*
 * Lets Dagger construct DpsGestureDetector. attach resolves bindings for Context and
 * DpsGestureListener, getDependencies lists them as constructor dependencies, and get() passes
 * their instances to the constructor.
 */
package com.quaroria.jones.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection adapter for {@link DpsGestureDetector}
 *
 */
public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
    private Binding<Context> context;
    private Binding<DpsGestureListener> listener;

    public DpsGestureDetector$$InjectAdapter() {
        // The first key provides the type and the second covers member injection. True marks the
        // binding as a singleton, so the graph reuses one detector.
        super("com.quaroria.jones.collectionview.gesture.DpsGestureDetector", "members/com.quaroria.jones.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureDetector.class, getClass().getClassLoader());
        listener = (Binding<DpsGestureListener>) linker.requestBinding("com.quaroria.jones.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These go into getBindings rather than injectMembersBindings because they feed the
        // constructor.
        getBindings.add(context);
        getBindings.add(listener);
    }

    @Override public DpsGestureDetector get() {
        DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
        return result;
    }

}
