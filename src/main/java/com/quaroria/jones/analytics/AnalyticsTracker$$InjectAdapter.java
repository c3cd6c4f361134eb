/*
 * Lets the Dagger object graph build and inject AnalyticsTracker without reflection. attach looks
 * up a binding for each of the tracker's five injected fields, and getDependencies reports them as
 * members-injection dependencies so the linker resolves them first. get creates a tracker and
 * fills its fields through injectMembers. attach must run before get or injectMembers, since both
 * read the binding fields it sets.
 */
package com.quaroria.jones.analytics;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.AlertUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // Registers the provider key and the members key for AnalyticsTracker and passes true to mark
    // the binding a singleton, matching the class's @Singleton.
    super("com.quaroria.jones.analytics.AnalyticsTracker", "members/com.quaroria.jones.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name; the requesting class and this class
    // loader are passed along so the linker can resolve it.
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.quaroria.jones.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are added as members-injection dependencies and none as get dependencies, because
    // the tracker's constructor takes no arguments.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public AnalyticsTracker get() {
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsTracker object) {
    // Assigns the package-private fields directly, which requires this adapter to sit in the
    // tracker's package.
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
