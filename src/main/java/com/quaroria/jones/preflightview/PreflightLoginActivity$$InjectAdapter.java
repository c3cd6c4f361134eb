/*
 * Lets the dependency graph create and fill a PreflightLoginActivity. attach resolves one binding
 * for each of the five injected fields plus the DpsActivity members binding, and getDependencies
 * reports all six. injectMembers copies each binding's value into the matching package-visible
 * field, then passes the object to the superclass binding. attach must come first, because every
 * binding field is null until it runs.
 */
package com.quaroria.jones.preflightview;

import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity> implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
  private Binding<PreferencesService> _preferenceService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<SettingsService> _settingsService;
  private Binding<PreflightModel> _preflightModel;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightLoginActivity$$InjectAdapter() {
    super("com.quaroria.jones.preflightview.PreflightLoginActivity", "members/com.quaroria.jones.preflightview.PreflightLoginActivity", false, PreflightLoginActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.quaroria.jones.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", PreflightLoginActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.quaroria.jones.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
    // Only this lookup uses the members/ key and the two extra flags, because it asks for
    // DpsActivity's field injection rather than an instance.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.quaroria.jones.utils.DpsActivity", PreflightLoginActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the field-injection set and none into getBindings, because get
    // builds the activity with its no-argument constructor and needs nothing for construction.
    injectMembersBindings.add(_preferenceService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightLoginActivity get() {
    PreflightLoginActivity result = new PreflightLoginActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightLoginActivity object) {
    // The five assignments do not depend on each other, and the superclass binding runs last,
    // after the subclass fields are set.
    object._preferenceService = _preferenceService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._settingsService = _settingsService.get();
    object._preflightModel = _preflightModel.get();
    object._pinManager = _pinManager.get();
    // Delegating here fills whatever DpsActivity declares for injection, so this adapter never
    // names those fields itself.
    supertype.injectMembers(object);
  }
}
