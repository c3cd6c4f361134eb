/*
 * Lets the dependency graph create and fill a PreflightDrawerActivity. attach looks up the
 * PreferencesService binding and DpsActivity's members binding, and getDependencies reports both
 * as field-injection needs. injectMembers sets the service field, then lets the DpsActivity
 * binding fill the inherited fields. attach has to run before get or injectMembers, since both
 * binding fields are null until then.
 */
package com.quaroria.jones.preflightview;

import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity> implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<DpsActivity> supertype;

  public PreflightDrawerActivity$$InjectAdapter() {
    // The members/ key names field injection apart from construction, and false marks the binding
    // as unscoped, so get returns a new activity on each call.
    super("com.quaroria.jones.preflightview.PreflightDrawerActivity", "members/com.quaroria.jones.preflightview.PreflightDrawerActivity", false, PreflightDrawerActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.quaroria.jones.utils.DpsActivity", PreflightDrawerActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightDrawerActivity get() {
    PreflightDrawerActivity result = new PreflightDrawerActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightDrawerActivity object) {
    object._preferencesService = _preferencesService.get();
    supertype.injectMembers(object);
  }
}
