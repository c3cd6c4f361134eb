/*
 * Supplies TestSettingsFragment instances to the Dagger object graph. attach resolves the
 * PreferencesService binding through the Linker, and getDependencies reports it as a
 * members-injection dependency. get builds a fragment with the no-argument constructor and then
 * fills its field through injectMembers.
 */
package com.quaroria.jones.placeholder;

import com.quaroria.jones.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment> implements Provider<TestSettingsFragment>, MembersInjector<TestSettingsFragment> {
  private Binding<PreferencesService> _preferencesService;

  public TestSettingsFragment$$InjectAdapter() {
    // The arguments are the provide key and the members key. The false flag marks the binding as
    // not a singleton, so each get call builds a new fragment.
    super("com.quaroria.jones.placeholder.TestSettingsFragment", "members/com.quaroria.jones.placeholder.TestSettingsFragment", false, TestSettingsFragment.class);
  }

  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", TestSettingsFragment.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
  }

  @Override public TestSettingsFragment get() {
    TestSettingsFragment result = new TestSettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TestSettingsFragment object) {
    // attach must have run first; until then _preferencesService is null and this call throws.
    object._preferencesService = _preferencesService.get();
  }

}
