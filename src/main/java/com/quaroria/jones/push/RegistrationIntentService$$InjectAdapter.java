package com.quaroria.jones.push;

import com.quaroria.jones.configuration.SettingsService;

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
public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService> implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService> {
  /**
   * The bindings are filled in by attach and read by injectMembers.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<PushService> _pushService;

  public RegistrationIntentService$$InjectAdapter() {
    // The false argument marks this binding as not a singleton; every get creates a new service.
    super("com.quaroria.jones.push.RegistrationIntentService", "members/com.quaroria.jones.push.RegistrationIntentService", false, com.quaroria.jones.push.RegistrationIntentService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.quaroria.jones.configuration.SettingsService", com.quaroria.jones.push.RegistrationIntentService.class, getClass().getClassLoader());
    // PushService is a singleton binding, so every service instance gets the same PushService.
    _pushService = (Binding<PushService>)linker.requestBinding("com.quaroria.jones.push.PushService", com.quaroria.jones.push.RegistrationIntentService.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings this type depends on to the given sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members-injection dependencies because they are supplied through fields.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pushService);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract of {@link dagger.MembersInjector#injectMembers(Object)}
   */
  @Override
  public void injectMembers(RegistrationIntentService object) {
    object._settingsService = _settingsService.get();
    object._pushService = _pushService.get();
  }

  @Override
  public RegistrationIntentService get() {
    // The constructor has already injected its fields from the graph, so they are assigned again
    // here with the same bindings.
    RegistrationIntentService result = new RegistrationIntentService();
    injectMembers(result);
    return result;
  }

}
