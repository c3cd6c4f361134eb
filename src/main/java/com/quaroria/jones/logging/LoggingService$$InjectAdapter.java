/*
 * Wires a LoggingService for the injector. attach looks up the five bindings for SettingsService,
 * DeviceUtils, HttpUtils, AnalyticsTracker and BackgroundExecutor through the Linker, and
 * getDependencies reports them as member-injection dependencies. get builds an instance with the
 * no-argument constructor, and injectMembers then fills its package-visible fields from those
 * bindings. attach must run before get or injectMembers, because until then the binding fields are
 * null.
 */
package com.quaroria.jones.logging;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements
        MembersInjector<LoggingService>, Provider<LoggingService> {

    /**
     * attach sets each of these bindings and injectMembers reads them; they stay null until the
     * Linker has attached this adapter.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public LoggingService$$InjectAdapter() {
        // Passes the provision key, the members-injection key, true to mark the binding as a
        // singleton (matching @Singleton on LoggingService), and the class that requires it.
        super("com.quaroria.jones.logging.LoggingService",
                "members/com.quaroria.jones.logging.LoggingService", true,
                LoggingService.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is a fully qualified class name; LoggingService.class is given as the requiring
        // type, and this adapter's class loader is used to load the bindings.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService",
                LoggingService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils",
                LoggingService.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", LoggingService.class,
                getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker",
                LoggingService.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor",
                LoggingService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only member bindings are added because LoggingService's constructor takes no arguments,
        // so getBindings is left untouched.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public LoggingService get() {
        LoggingService result = new LoggingService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LoggingService object) {
        // Assigns straight to the package-private fields, which works because this adapter is in
        // the same package as LoggingService.
        object._settingsService = _settingsService.get();
        object._deviceUtils = _deviceUtils.get();
        object._httpUtils = _httpUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
