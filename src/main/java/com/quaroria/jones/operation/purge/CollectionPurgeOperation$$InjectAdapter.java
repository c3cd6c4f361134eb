/*
 * Fills the FileUtils field of an already constructed CollectionPurgeOperation, then forwards the
 * object so the members declared for AbstractPurgeOperation get injected as well. attach has to be
 * called before injectMembers, since it is the only place both binding fields are set.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.quaroria.jones.operation.purge.CollectionPurgeOperation}'s members.
 */
public final class CollectionPurgeOperation$$InjectAdapter extends Binding<CollectionPurgeOperation>
        implements MembersInjector<CollectionPurgeOperation> {
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;

    public CollectionPurgeOperation$$InjectAdapter() {
        // A null provide key means this binding injects members of existing instances and never
        // creates one; false marks it as not a singleton.
        super(null, "members/com.quaroria.jones.operation.purge.CollectionPurgeOperation", false, CollectionPurgeOperation.class);
    }

    /**
     * Requests the bindings for the injected field and the supertype's members.
     */
    @Override
    public void attach(Linker linker) {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.FileUtils", CollectionPurgeOperation.class,
                getClass().getClassLoader());
        supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding(
                "members/com.quaroria.jones.operation.purge.AbstractPurgeOperation", CollectionPurgeOperation.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Return the bindings that this binding depends on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only member-injection dependencies exist, so getBindings stays unchanged.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the field of 'object', then the supertype's members.
     */
    @Override
    public void injectMembers(CollectionPurgeOperation object) {
        // The value comes from the FileUtils binding on every call, which decides whether
        // instances are shared.
        object._fileUtils = _fileUtils.get();
        supertype.injectMembers(object);
    }
}
