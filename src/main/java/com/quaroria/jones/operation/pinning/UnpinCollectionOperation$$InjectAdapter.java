/*
 * Dagger binding that injects the PurgeManager and PinUtils fields of an existing
 * UnpinCollectionOperation. attach resolves both by key, along with the Operation members binding.
 * getDependencies reports those three as members-injection dependencies. injectMembers sets the
 * two fields and then lets the Operation binding fill inherited fields; attach must have run
 * first, or the binding fields are null.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.collectionview.pinning.PinUtils;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that can inject members into an existing instance.
 */
public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation> implements MembersInjector<UnpinCollectionOperation> {
    private Binding<PurgeManager> _purgeManager;
    private Binding<PinUtils> _pinUtils;
    private Binding<Operation> supertype;

    public UnpinCollectionOperation$$InjectAdapter() {
        // The provide key is null, so this binding only injects fields and never creates the
        // operation; the operation is built elsewhere with its collection.
        super(null, "members/com.quaroria.jones.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.quaroria.jones.operation.purge.PurgeManager", UnpinCollectionOperation.class, getClass().getClassLoader());
        _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinUtils", UnpinCollectionOperation.class, getClass().getClassLoader());
        // The false and true arguments are mustHaveInjections and library, so the Operation
        // members binding is accepted even if Operation declares no injected fields.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.quaroria.jones.operation.Operation", UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to get dependencies at run time.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_pinUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any member fields annotated with {@literal @}{@link Inject}.
     */
    @Override
    public void injectMembers(UnpinCollectionOperation object) {
        object._purgeManager = _purgeManager.get();
        object._pinUtils = _pinUtils.get();
        // Inherited fields are injected after the two subclass fields.
        supertype.injectMembers(object);
    }

}
