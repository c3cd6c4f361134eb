/*
 * Dagger binding that fills the injected fields of a PinCollectionOperationList that already
 * exists. The linker first calls attach, which resolves one binding per dependency by its key
 * string. getDependencies then reports all five bindings as members-injection dependencies.
 * injectMembers later copies each binding's instance into the target's fields and hands the object
 * to the OperationList members binding. attach must run before injectMembers, because every
 * binding field stays null until then.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.collectionview.pinning.PinUtils;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that can inject members into an existing instance.
 */
public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList> implements MembersInjector<PinCollectionOperationList> {
    /**
     * One linked binding per injected field of the target, plus the superclass members binding;
     * each is set by attach and read by injectMembers.
     */
    private Binding<OperationFactory> _operationFactory;
    private Binding<PinUtils> _pinUtils;
    private Binding<PinManager> _pinManager;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<OperationList> supertype;

    public PinCollectionOperationList$$InjectAdapter() {
        // The provide key is null and the key starts with members/, so this binding only injects
        // fields of an existing instance and never constructs or caches one (singleton is false).
        super(null, "members/com.quaroria.jones.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
        _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinUtils", PinCollectionOperationList.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinManager", PinCollectionOperationList.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", PinCollectionOperationList.class, getClass().getClassLoader());
        // The extra false and true are mustHaveInjections and library, so the OperationList
        // members binding is accepted even when that class declares no injected fields of its own.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.quaroria.jones.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to get dependencies at run time.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_pinUtils);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any member fields annotated with {@literal @}{@link Inject}.
     */
    @Override
    public void injectMembers(PinCollectionOperationList object) {
        // Each get is resolved through its linked binding at injection time. The target fields are
        // package-private, which this adapter can write because it lives in the same package.
        object._operationFactory = _operationFactory.get();
        object._pinUtils = _pinUtils.get();
        object._pinManager = _pinManager.get();
        object._databaseUtils = _databaseUtils.get();
        // Inherited fields are filled last, after this class's four own fields.
        supertype.injectMembers(object);
    }

}
