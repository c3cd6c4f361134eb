/*
 * Dagger binding that builds AnalyticsAppEvents with its no-argument constructor and then fills
 * its three package-visible fields. attach looks up each field's binding by its key string, and
 * getDependencies reports those bindings as member-injection dependencies. get creates the object
 * and calls injectMembers. attach must therefore run before get or injectMembers.
 */
package com.quaroria.jones.analytics;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for AnalyticsAppEvents that constructs the instance and injects its members.
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<AnalyticsTracker> _tracker;
    private Binding<SettingsService> _settingsService;

    public AnalyticsAppEvents$$InjectAdapter() {
        // The two key strings name the provided type and its members injector; true marks the
        // binding as a singleton, matching the class's @Singleton.
        super("com.quaroria.jones.analytics.AnalyticsAppEvents", "members/com.quaroria.jones.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.quaroria.jones.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public AnalyticsAppEvents get() {
        // The AnalyticsAppEvents constructor itself calls inject on the application graph, so its
        // fields are set there and then assigned again by injectMembers.
        AnalyticsAppEvents result = new AnalyticsAppEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsAppEvents object) {
        // These Binding fields stay null until attach has run; calling injectMembers before that
        // throws NullPointerException.
        object._activityLifecycleService = _activityLifecycleService.get();
        object._tracker = _tracker.get();
        object._settingsService = _settingsService.get();
    }
}
