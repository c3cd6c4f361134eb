/*
 * Dagger members injector for RefreshEntitlementsOperation. attach resolves the entitlement and
 * logging service bindings and the members binding of the Operation superclass. getDependencies
 * reports all three as member dependencies. injectMembers assigns the two fields and then injects
 * inherited members through the supertype binding. attach must run before injectMembers, because
 * the bindings are set only there.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<RefreshEntitlementsOperation>} implementation, which
 * injects the {@code @Inject} fields of {@code RefreshEntitlementsOperation}s.
 */
public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation> implements
        MembersInjector<RefreshEntitlementsOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<LoggingService> _loggingService;

    private Binding<Operation> supertype;

    public RefreshEntitlementsOperation$$InjectAdapter() {
        // Null provide key and not a singleton, so this binding injects into existing instances
        // and never creates them.
        super(null, "members/com.quaroria.jones.operation.RefreshEntitlementsOperation", false,
                RefreshEntitlementsOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "com.quaroria.jones.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass()
                        .getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.quaroria.jones.logging.LoggingService",
                RefreshEntitlementsOperation.class, getClass().getClassLoader());
        // The flags let the supertype binding exist even when Operation has nothing to inject.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.quaroria.jones.operation.Operation",
                RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RefreshEntitlementsOperation object) {
        object._entitlementService = _entitlementService.get();
        object._loggingService = _loggingService.get();
        // Superclass members are injected after this class's own fields.
        supertype.injectMembers(object);
    }

}
