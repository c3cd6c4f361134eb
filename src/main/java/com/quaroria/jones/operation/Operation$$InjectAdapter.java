/*
 * Supplies the four injected fields of Operation through Dagger's Binding API. attach asks the
 * Linker for one binding per dependency by its key string. getDependencies reports those bindings
 * so the graph can link them. injectMembers copies each binding's instance into the matching
 * field. attach must run first, since the other two read the bindings it fills.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {
    private Binding<OperationManager> _operationManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * No provide key is given, only the members key, so this binding injects into existing
     * Operation instances rather than constructing them.
     */
    public Operation$$InjectAdapter() {
        super(null, "members/com.quaroria.jones.operation.Operation", false, Operation.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _operationManager = (Binding<OperationManager>) linker.requestBinding(
                "com.quaroria.jones.operation.OperationManager", Operation.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.quaroria.jones.signal.SignalFactory", Operation.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.quaroria.jones.utils.concurrent.BackgroundExecutor", Operation.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.concurrent.ThreadUtils", Operation.class, getClass().getClassLoader());
    }

    /**
     * All four go into injectMembersBindings, not getBindings, because they are field injections.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_threadUtils);
    }

    /**
     * Filling the fields does not call postConstruct; it must be called afterward because it reads
     * _signalFactory and _operationManager.
     */
    @Override public void injectMembers(Operation object) {
        object._operationManager = _operationManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._threadUtils = _threadUtils.get();
    }
}
