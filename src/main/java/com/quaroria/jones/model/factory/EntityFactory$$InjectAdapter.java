/*
 * Dagger binding that builds EntityFactory objects and fills their three injected fields. attach()
 * must run first: it resolves the field bindings, which stay null until then. getDependencies()
 * then reports those bindings to the graph. get() calls the no-arg constructor and passes the new
 * object to injectMembers(), which copies one value from each binding into the matching
 * EntityFactory field.
 */
package com.quaroria.jones.model.factory;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injects an instance of EntityFactory. Each call to get() produces a new instance.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory> implements MembersInjector<EntityFactory>, Provider<EntityFactory> {
  /**
   * Each field holds a linker-resolved binding for one injected field of EntityFactory. Each stays
   * null until attach() runs.
   */
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public EntityFactory$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag set to true
    // to match the @Singleton on EntityFactory, and the class the binding belongs to.
    super("com.quaroria.jones.model.factory.EntityFactory", "members/com.quaroria.jones.model.factory.EntityFactory", true, EntityFactory.class);
  }

  /**
   * Requests the bindings for the injected fields from the linker.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names. EntityFactory.class is passed as the class that
    // requires each binding.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", EntityFactory.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings needed to inject the members of EntityFactory.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set because EntityFactory receives them through fields. The
    // constructor takes no arguments, so getBindings gets nothing.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public EntityFactory get() {
    EntityFactory result = new EntityFactory();
    // Injection happens only after construction, so the injected fields are still null while the
    // EntityFactory constructor runs.
    injectMembers(result);
    return result;
  }

  /**
   * Injects the fields of the given instance.
   */
  @Override
  public void injectMembers(EntityFactory object) {
    object._applicationGraph = _applicationGraph.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }
}
