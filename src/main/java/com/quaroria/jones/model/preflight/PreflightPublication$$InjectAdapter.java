/*
 * Injects the EntityFactory, NetworkExecutor and SettingsService fields of an existing
 * PreflightPublication. attach resolves the three bindings by key, getDependencies reports them as
 * members-injection dependencies, and injectMembers copies their current values into the object,
 * so attach must run before injectMembers. Unlike the MasterAccount adapter it offers no get, so
 * instances are built by PreflightPublication's own constructor, which asks the application graph
 * to inject them.
 */
package com.quaroria.jones.model.preflight;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection for {@link PreflightPublication}s.
 */
public final class PreflightPublication$$InjectAdapter
    extends Binding<PreflightPublication> implements MembersInjector<PreflightPublication> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;
  private Binding<SettingsService> _settingsService;

  public PreflightPublication$$InjectAdapter() {
    // A null provide key registers only the members/ key, so the graph can inject instances but
    // cannot create them.
    super(null, "members/com.quaroria.jones.model.preflight.PreflightPublication", false, PreflightPublication.class);
  }
  
  @Override 
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public void injectMembers(PreflightPublication object) {
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
    object._settingsService = _settingsService.get();
  }
}
