/*
 * Sets the FileUtils field of an existing SharedResourcePurgeOperation and then forwards the
 * object for injection of the members declared on AbstractPurgeOperation. attach must precede
 * injectMembers, because both binding fields are null until it runs and injectMembers dereferences
 * them.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.quaroria.jones.operation.purge.SharedResourcePurgeOperation}'s members.
 */
public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation>
        implements MembersInjector<SharedResourcePurgeOperation> {
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;

    public SharedResourcePurgeOperation$$InjectAdapter() {
        // No provide key is passed, so this binding injects into instances built elsewhere and
        // never constructs one; false marks it as not a singleton.
        super(null, "members/com.quaroria.jones.operation.purge.SharedResourcePurgeOperation", false, SharedResourcePurgeOperation.class);
    }

    /**
     * Requests the bindings for the injected field and the supertype's members.
     */
    @Override
    public void attach(Linker linker) {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.FileUtils", SharedResourcePurgeOperation.class,
                getClass().getClassLoader());
        supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding(
                "members/com.quaroria.jones.operation.purge.AbstractPurgeOperation", SharedResourcePurgeOperation.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Return the bindings that this binding depends on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both dependencies are for member injection; getBindings receives nothing since no
        // constructor is involved.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the field of 'object', then the supertype's members.
     */
    @Override
    public void injectMembers(SharedResourcePurgeOperation object) {
        // A value is fetched from the FileUtils binding on each call; sharing across operations
        // depends on that binding.
        object._fileUtils = _fileUtils.get();
        supertype.injectMembers(object);
    }
}
