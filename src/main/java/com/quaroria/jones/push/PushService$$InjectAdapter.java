package com.quaroria.jones.push;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<T>} implementation which satisfies Dagger's
 * static graph validation resource requirements. Dynamic binding
 * creation from constructor {@link javax.inject.Inject} annotations is
 * transformed into a static list of field and bindings for efficient re-use.
 */
public final class PushService$$InjectAdapter extends Binding<PushService> implements MembersInjector<PushService>, Provider<PushService> {
  /**
   * The bindings are set by attach and read by injectMembers.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;

  public PushService$$InjectAdapter() {
    // The true argument marks PushService as a singleton binding, matching its @Singleton
    // annotation.
    super("com.quaroria.jones.push.PushService", "members/com.quaroria.jones.push.PushService", true, com.quaroria.jones.push.PushService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each of these four requests names the dependency by its class name; the linker must be able
    // to resolve every one of them or attach fails.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.quaroria.jones.configuration.SettingsService", com.quaroria.jones.push.PushService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", com.quaroria.jones.push.PushService.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.quaroria.jones.utils.PreferencesService", com.quaroria.jones.push.PushService.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", com.quaroria.jones.push.PushService.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings this type depends on to the given sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are members-injection dependencies because PushService takes them through fields.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract of {@link dagger.MembersInjector#injectMembers(Object)}
   */
  @Override
  public void injectMembers(PushService object) {
    // The order matters only in that every field must be set before use; the constructor has
    // already injected them from the graph.
    object._settingsService = _settingsService.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
  }

  @Override
  public PushService get() {
    // Creating the service already registers the receiver and network listener when push is
    // enabled, and fields are then injected a second time.
    PushService result = new PushService();
    injectMembers(result);
    return result;
  }

}
