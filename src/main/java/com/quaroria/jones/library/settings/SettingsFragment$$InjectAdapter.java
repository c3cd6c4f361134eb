/*
 * Dagger binding that creates SettingsFragment instances and fills their injected fields. The
 * linker first calls attach, which looks up one binding per dependency by its class-name key.
 * getDependencies then reports all eight as members-injection dependencies, and get or
 * injectMembers read each binding's current value into the matching field of the fragment. The
 * fields here hold bindings rather than values, so attach has to run before get or injectMembers,
 * or the lookups hit null.
 */
package com.quaroria.jones.library.settings;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.push.PushService;
import com.quaroria.jones.utils.AlertUtils;
import com.quaroria.jones.utils.BackdoorUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment>
        implements Provider<SettingsFragment>, MembersInjector<SettingsFragment> {
    private Binding<SettingsService> _settingsService;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackdoorUtils> _backdoorUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<PushService> _pushService;
    private Binding<AlertUtils> _alertUtils;

    public SettingsFragment$$InjectAdapter() {
        // The provide key is the class name, and the members key adds the "members/" prefix. false
        // marks the binding as not a singleton, so each get builds a new fragment.
        // SettingsFragment.class is passed as the requiring object.
        super("com.quaroria.jones.library.settings.SettingsFragment", "members/com.quaroria.jones.library.settings.SettingsFragment", false, SettingsFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name, and this adapter's class loader
        // resolves the type. The unchecked cast of the returned binding is why the method
        // suppresses that warning.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.quaroria.jones.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
        _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.quaroria.jones.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding("com.quaroria.jones.push.PushService", SettingsFragment.class, getClass().getClassLoader());
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.quaroria.jones.utils.AlertUtils", SettingsFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight go into the members-injection set and none into getBindings, because the
        // fragment is built with a no-argument constructor and only its fields take dependencies.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backdoorUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_alertUtils);
    }

    @Override
    public SettingsFragment get() {
        // The no-argument constructor shown in SettingsFragment also asks the application graph to
        // inject the fragment before injectMembers below sets the same fields.
        SettingsFragment result = new SettingsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SettingsFragment object) {
        // Each binding's get supplies the field of the same name. The fields have no access
        // modifier in SettingsFragment, which is why this adapter must sit in the same package.
        object._settingsService = _settingsService.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._backdoorUtils = _backdoorUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._deviceUtils = _deviceUtils.get();
        object._pushService = _pushService.get();
        object._alertUtils = _alertUtils.get();
    }
}
