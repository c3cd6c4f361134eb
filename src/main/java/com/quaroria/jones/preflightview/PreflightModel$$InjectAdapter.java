/*
 * Wires the seven injected fields of PreflightModel into the Dagger object graph. attach looks up
 * one binding per dependency by its key. getDependencies reports all of them as members-injection
 * dependencies so the graph can link them. injectMembers copies each binding's value into the
 * matching package-private field. get builds a new model and then injects it, so attach must have
 * run before get or injectMembers is called, or the binding fields are still null.
 */
package com.quaroria.jones.preflightview;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.utils.AmasParser;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger auto generated injector for PreflightModel.
 */
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements MembersInjector<PreflightModel>, Provider<PreflightModel> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AmasParser> _amasParser;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PreferencesService> _preferencesService;

  public PreflightModel$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton on
    // PreflightModel. The "members/" key is the one used when only field injection is requested.
    super("com.quaroria.jones.preflightview.PreflightModel", "members/com.quaroria.jones.preflightview.PreflightModel", true, PreflightModel.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified class name of the dependency. Lookup is by this string, not
    // by type, so a moved or renamed dependency class needs its key updated here.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
    _amasParser = (Binding<AmasParser>) linker.requestBinding("com.quaroria.jones.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven are members-injection dependencies and none are constructor dependencies, because
    // PreflightModel receives them through fields after a no-argument constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_amasParser);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public PreflightModel get() {
    // The no-argument constructor already injects itself through the application graph and reads
    // _entityFactory. injectMembers then assigns the fields again from this adapter's bindings.
    PreflightModel result = new PreflightModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightModel object) {
    // Each get() asks the linked binding for its instance, and the field is overwritten even if it
    // is already set.
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._amasParser = _amasParser.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._persistenceManager = _persistenceManager.get();
    object._preferencesService = _preferencesService.get();
  }
}
