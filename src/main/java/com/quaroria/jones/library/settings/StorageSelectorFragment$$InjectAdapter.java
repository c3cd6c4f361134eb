/*
 * Dagger binding that builds StorageSelectorFragment and sets its four injected fields. attach
 * must run first, looking up each dependency binding by its class-name key. getDependencies
 * reports those bindings for members injection, and get or injectMembers copy each binding's value
 * into the fragment.
 */
package com.quaroria.jones.library.settings;

import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.StorageUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment>
        implements Provider<StorageSelectorFragment>, MembersInjector<StorageSelectorFragment> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<PreferencesService> _preferencesService;

    public StorageSelectorFragment$$InjectAdapter() {
        // The provide key is the class name, and the members key has the "members/" prefix. false
        // means each get makes a new fragment, and the fragment class is passed as the requester.
        super("com.quaroria.jones.library.settings.StorageSelectorFragment", "members/com.quaroria.jones.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.quaroria.jones.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are members-injection dependencies and none go into getBindings, because
        // construction takes no arguments.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_preferencesService);
    }

    @Override
    public StorageSelectorFragment get() {
        // The constructor already asks the application graph to inject the fragment; injectMembers
        // then assigns the same four fields from these bindings.
        StorageSelectorFragment result = new StorageSelectorFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(StorageSelectorFragment object) {
        object._executor = _executor.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._preferencesService = _preferencesService.get();
    }
}
