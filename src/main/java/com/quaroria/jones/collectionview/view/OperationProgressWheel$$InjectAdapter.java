package com.quaroria.jones.collectionview.view;

import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a method that injects dependencies into members.
 */
public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel>
        implements MembersInjector<OperationProgressWheel> {
    /**
     * Also fills ProgressWheel's injected members, not just this class's field.
     */
    private Binding<ProgressWheel> supertype;
    private Binding<ThreadUtils> _threadUtils;

    public OperationProgressWheel$$InjectAdapter() {
        super(null, "members/com.quaroria.jones.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
    }

    /**
     * Requests the bindings needed to inject the fields and the supertype's members.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
        // Requested by members key, so the superclass's field injection runs too.
        supertype = (Binding<ProgressWheel>) linker.requestBinding("members/com.quaroria.jones.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Returns the binding's transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
        // Both bindings are reported so the graph links the superclass members as well.
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects dependencies into the fields in {@code object}.
     */
    @Override
    public void injectMembers(OperationProgressWheel object) {
        // This class's field is set first, then the superclass members.
        object._threadUtils = _threadUtils.get();
        // Needs attach to have linked supertype first.
        supertype.injectMembers(object);
    }
}
