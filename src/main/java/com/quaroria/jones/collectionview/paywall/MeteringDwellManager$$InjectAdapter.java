package com.quaroria.jones.collectionview.paywall;

import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for {@link MeteringDwellManager}.
 */
public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {
    private Binding<BackgroundExecutor> _executor;

    private Binding<EntitlementService> _entitlementService;

    private Binding<DeviceUtils> _deviceUtils;

    private Binding<SettingsService> _settingsService;

    private Binding<ThreadUtils> _threadUtils;

    private Binding<ArticleEvents> _articleEvents;

    /** Constructs a new {@code MeteringDwellManager$$InjectAdapter} instance. */
    public MeteringDwellManager$$InjectAdapter() {
        // The key names a members-only binding: this adapter injects fields and does not construct
        // the class.
        super(null, "members/com.quaroria.jones.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
    }

    /**
     * Allows the binding to be linked to other bindings.
     *
     * @param linker The linker the binding is linked to.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its class name and resolved through this class's class
        // loader.
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.quaroria.jones.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>)linker.requestBinding("com.quaroria.jones.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
    }

    /**
     * Return the requested dependencies for this binding.
     *
     * @param getBindings set of bindings that make up the object graph of the created object.
     * @param injectMembersBindings subset of bindings that participate in members injection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six dependencies are members-injection dependencies, matching the injected fields of
        // the manager.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_articleEvents);
    }

    /**
     * Injects dependencies into the fields of {@code object}.
     *
     * @param object an object whose members are to be injected.
     */
    @Override
    public void injectMembers(MeteringDwellManager object) {
        // Fields must be set before the constructor reads the settings service; the constructor
        // calls inject on itself first for this reason.
        object._executor = _executor.get();
        object._entitlementService = _entitlementService.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._threadUtils = _threadUtils.get();
        object._articleEvents = _articleEvents.get();
    }
}
