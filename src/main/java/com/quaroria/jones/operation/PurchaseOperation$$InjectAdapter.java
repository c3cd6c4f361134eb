/*
 * Dagger members injector for PurchaseOperation. attach resolves the purchasing and entitlement
 * service bindings and the members binding of the Operation superclass. injectMembers fills the
 * two fields and then lets the superclass binding fill inherited @Inject members. With a null
 * provide key, this binding only injects into objects built elsewhere and never constructs one
 * itself.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PurchaseOperation>} implementation, which injects the
 * {@code @Inject} fields of {@code PurchaseOperation}s.
 */
public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation> implements MembersInjector<PurchaseOperation> {
    private Binding<PurchasingService> _purchasingService;

    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public PurchaseOperation$$InjectAdapter() {
        // Null provide key and false for singleton: there is no constructor binding and no shared
        // instance.
        super(null, "members/com.quaroria.jones.operation.PurchaseOperation", false, PurchaseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _purchasingService = (Binding<PurchasingService>) linker
                .requestBinding("com.quaroria.jones.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker
                .requestBinding("com.quaroria.jones.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());
        // Requested with flags that let the supertype binding exist even when Operation itself has
        // nothing to inject.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.quaroria.jones.operation.Operation", PurchaseOperation.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into injectMembersBindings because they are field or supertype members, not
        // constructor arguments.
        injectMembersBindings.add(_purchasingService);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(PurchaseOperation object) {
        object._purchasingService = _purchasingService.get();
        object._entitlementService = _entitlementService.get();
        // Superclass members are injected after this class's own fields.
        supertype.injectMembers(object);
    }

}
