/*
 * Dagger binding that builds DeviceUtils objects and fills their three injected fields. attach
 * must run first so the linker can resolve the Resources, SettingsService and PreferencesService
 * bindings. getDependencies reports those bindings to Dagger as members-injection dependencies.
 * get then creates the object with the no-argument constructor and passes it to injectMembers.
 */
package com.quaroria.jones.utils;

import android.content.res.Resources;

import com.quaroria.jones.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeviceUtils>} implementation which injects dependencies
 * into the {@code DeviceUtils} fields.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // The true flag marks this binding as a singleton, which matches the @Singleton annotation on
    // DeviceUtils.
    super("com.quaroria.jones.utils.DeviceUtils", "members/com.quaroria.jones.utils.DeviceUtils", true, DeviceUtils.class);
  }

  /**
   * Used internally by Dagger to inject dependencies with AOT-generated bindings.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
      // Each binding is looked up by its fully qualified key, and DeviceUtils is named as the
      // class that requires it.
      _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
      _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
      _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally by Dagger to inject dependencies with AOT-generated bindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set, because DeviceUtils receives them
    // through fields rather than constructor arguments.
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  /**
   * This dereferences the bindings set in attach, so it fails if attach has not run first.
   */
  @Override public void injectMembers(DeviceUtils object) {
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }
}
