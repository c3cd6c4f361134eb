/*
 * Supplies UpgradeHelper instances to a Dagger 1 object graph and fills their six injected fields.
 * attach looks up one binding per dependency through the Linker, and getDependencies reports those
 * bindings so the graph can link them. get builds a helper with the no-argument constructor and
 * passes it to injectMembers, which assigns each binding's get() result to the matching
 * package-private field. attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.quaroria.jones.persistence;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.SharedPreferencesFactory;
import com.quaroria.jones.utils.StorageUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper>
      implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<StorageUtils> _storageUtils;
    private Binding<SettingsService> _settingsService;

    public UpgradeHelper$$InjectAdapter() {
        // The first key serves provision requests and the second serves members-injection
        // requests; true marks the binding as a singleton, which matches the @Singleton on
        // UpgradeHelper.
        super("com.quaroria.jones.persistence.UpgradeHelper", "members/com.quaroria.jones.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the plain fully qualified type name with no qualifier, and
        // UpgradeHelper.class is named as the requester.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.quaroria.jones.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.quaroria.jones.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six bindings go in the members-injection set and none go in the get set, because the
        // constructor takes no arguments and every dependency arrives by field assignment.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public UpgradeHelper get() {
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(UpgradeHelper object) {
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._entitlementService = _entitlementService.get();
        object._fileUtils = _fileUtils.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._storageUtils = _storageUtils.get();
        object._settingsService = _settingsService.get();
    }
}
