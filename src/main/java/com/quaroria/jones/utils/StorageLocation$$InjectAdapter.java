/*
 * Dagger members injector that fills StorageLocation's two @Inject fields; it never constructs the
 * class itself, so the provide key is null and the singleton flag false. attach resolves the
 * StorageUtils and FileUtils bindings, getDependencies lists them as members-injection
 * dependencies, and injectMembers assigns their values into the fields, so attach must precede
 * injectMembers. StorageLocation's constructors reach this through the application graph's inject
 * call.
 */
package com.quaroria.jones.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StorageLocation$$InjectAdapter
        extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public StorageLocation$$InjectAdapter() {
        super(null, "members/com.quaroria.jones.utils.StorageLocation", false,
                StorageLocation.class);
    }

    @Override
    public void attach(Linker linker) {
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.quaroria.jones.utils.StorageUtils",
                StorageLocation.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils",
                StorageLocation.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public void injectMembers(StorageLocation object) {
        // These direct field writes only compile because the fields are not private and this
        // adapter shares their package.
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
    }
}
