/*
 * Lets Dagger fill the four @Inject fields of PreflightProjectsAdapter. attach asks the Linker for
 * one binding per dependency, keyed by the type's fully qualified name, getDependencies reports
 * those bindings so the graph can link them, and injectMembers pulls one instance from each
 * binding into the adapter's package-private fields. attach has to run before injectMembers,
 * because until then every binding field is null and the get calls would fail.
 */
package com.quaroria.jones.preflightview;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding between {@code members/} keys and their associated members.
 */
public final class PreflightProjectsAdapter$$InjectAdapter extends Binding<PreflightProjectsAdapter>
    implements MembersInjector<PreflightProjectsAdapter> {
  /**
   * Each field holds the linked binding for one of the adapter's injected dependencies, set only
   * in attach.
   */
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public PreflightProjectsAdapter$$InjectAdapter() {
    // A null provide key registers this binding under the members key alone, so it can inject an
    // existing adapter but offers no way to construct one; false is the singleton flag.
    super(null, "members/com.quaroria.jones.preflightview.PreflightProjectsAdapter", false, com.quaroria.jones.preflightview.PreflightProjectsAdapter.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  public void attach(Linker linker) {
      // The key strings must match the keys the providing modules bind these types under, or
      // linking reports a missing binding.
      _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", com.quaroria.jones.preflightview.PreflightProjectsAdapter.class, getClass().getClassLoader());
      _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", com.quaroria.jones.preflightview.PreflightProjectsAdapter.class, getClass().getClassLoader());
      _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", com.quaroria.jones.preflightview.PreflightProjectsAdapter.class, getClass().getClassLoader());
      _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", com.quaroria.jones.preflightview.PreflightProjectsAdapter.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings for the instance's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into getBindings, because the adapter
    // receives them through fields rather than constructor arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * Injects any member fields annotated with @Inject.
   */
  @Override
  public void injectMembers(PreflightProjectsAdapter object) {
    // Assigns straight to the adapter's fields, which works only because they are package-private
    // in the same package.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
