package com.quaroria.jones.collectionview.view;

import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a method that injects dependencies into members.
 */
public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar>
        implements MembersInjector<OperationProgressBar> {
    /**
     * Resolved in attach, read in injectMembers.
     */
    private Binding<ThreadUtils> _threadUtils;

    public OperationProgressBar$$InjectAdapter() {
        // The members key must name OperationProgressBar exactly.
        super(null, "members/com.quaroria.jones.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
    }

    /**
     * Requests the bindings needed to inject the fields.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The key is ThreadUtils' fully qualified name, requested on behalf of
        // OperationProgressBar.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
    }

    /**
     * Returns the binding's transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
    }

    /**
     * Injects dependencies into the fields in {@code object}.
     */
    @Override
    public void injectMembers(OperationProgressBar object) {
        // Valid only after attach.
        object._threadUtils = _threadUtils.get();
    }
}
