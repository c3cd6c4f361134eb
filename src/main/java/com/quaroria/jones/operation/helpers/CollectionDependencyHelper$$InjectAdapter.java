package com.quaroria.jones.operation.helpers;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is a compile-time generated helper class used by the Dagger dependency injection
 * framework.  It provides information to Dagger about how to create instances of the
 * {@link com.quaroria.jones.operation.helpers.CollectionDependencyHelper}
 * class (including dependencies it has on other classes).
 *
 * This helper class is used to inject members into a provided instance of the
 * {@code CollectionDependencyHelper} class as well as to provide instances of the
 * {@code com.quaroria.jones.operation.helpers.CollectionDependencyHelper} class.
 *
 */
public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper>
    implements MembersInjector<CollectionDependencyHelper>, Provider<CollectionDependencyHelper> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<EntitlementService> _entitlementService;

  public CollectionDependencyHelper$$InjectAdapter() {
    // The binding has a provide key and singleton set to true, matching @Singleton. This adapter
    // both constructs instances and injects members.
    super("com.quaroria.jones.operation.helpers.CollectionDependencyHelper", "members/com.quaroria.jones.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  /**
   * Used internally by Dagger to fulfill injection requests.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified class name and must match the key under which a module binds
    // that type.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.quaroria.jones.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally by Dagger to fulfill injection requests.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a member-injection binding, because the @Inject constructor takes no
    // arguments and getBindings stays empty.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
  }

  @Override
  public CollectionDependencyHelper get() {
    // get() builds the instance through the no-argument constructor, then fills its fields. As a
    // singleton binding, Dagger reuses the first instance.
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally by Dagger to fulfill injection requests.
   */
  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    // There is no supertype binding because the helper declares no superclass with injected
    // members.
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
  }

}
