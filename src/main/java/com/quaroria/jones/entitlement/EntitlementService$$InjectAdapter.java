/*
 * Dagger adapter that builds and fills in EntitlementService. attach asks the Linker for one
 * binding per dependency, and getDependencies reports those bindings split into constructor and
 * field sets. get and injectMembers then read values from the same bindings. The three parameter_
 * bindings feed the constructor, and the nine field__ bindings are assigned into fields
 * afterwards. The held Binding fields are the only shared state and stay null until attach runs,
 * so attach must come before get or injectMembers.
 */
package com.quaroria.jones.entitlement;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.purchasing.PurchasingService;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.SharedPreferencesFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an entity injection.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements Provider<EntitlementService>, MembersInjector<EntitlementService> {
  /**
   * Constructor dependencies, held in the same order as the EntitlementService constructor's
   * parameters.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<SharedPreferencesFactory> parameter_sharedPreferencesFactory;
  private Binding<NetworkUtils> parameter_networkUtils;
  /**
   * Field dependencies, assigned by injectMembers after construction rather than passed to the
   * constructor.
   */
  private Binding<HttpUtils> field__httpUtils;
  private Binding<SettingsService> field__settingsService;
  private Binding<EntitlementParser> field__entitlementParser;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<DirectEntitlementService> field__directEntitlementService;
  private Binding<BackgroundExecutor> field__backgroundExecutor;
  private Binding<EntityFactory> field__entityFactory;
  private Binding<PurchasingService> field__purchasingService;
  private Binding<AnalyticsTracker> field__analyticsTracker;
  
  public EntitlementService$$InjectAdapter() {
    // The first key provides EntitlementService and the members/ key names its field injection.
    // The true flag marks the binding as a singleton, matching the class's @Singleton annotation.
    // The class itself is recorded as the requiring type.
    super("com.quaroria.jones.entitlement.EntitlementService", "members/com.quaroria.jones.entitlement.EntitlementService", true, EntitlementService.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified type name. The unchecked cast relies on the linker returning a
    // binding of that type, resolved through this adapter's own class loader.
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", EntitlementService.class, getClass().getClassLoader());
    parameter_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.quaroria.jones.utils.SharedPreferencesFactory", EntitlementService.class, getClass().getClassLoader());
    parameter_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", EntitlementService.class, getClass().getClassLoader());
    field__httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", EntitlementService.class, getClass().getClassLoader());
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", EntitlementService.class, getClass().getClassLoader());
    field__entitlementParser = (Binding<EntitlementParser>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementParser", EntitlementService.class, getClass().getClassLoader());
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", EntitlementService.class, getClass().getClassLoader());
    field__directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.DirectEntitlementService", EntitlementService.class, getClass().getClassLoader());
    field__backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", EntitlementService.class, getClass().getClassLoader());
    field__entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", EntitlementService.class, getClass().getClassLoader());
    field__purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.quaroria.jones.purchasing.PurchasingService", EntitlementService.class, getClass().getClassLoader());
    field__analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", EntitlementService.class, getClass().getClassLoader());
  }
  
  /**
   * Used internally to specify @Inject dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings because get() needs them. Field bindings go into
    // injectMembersBindings, which both get() and a members-only injection need.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_sharedPreferencesFactory);
    getBindings.add(parameter_networkUtils);
    injectMembersBindings.add(field__httpUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__entitlementParser);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__directEntitlementService);
    injectMembersBindings.add(field__backgroundExecutor);
    injectMembersBindings.add(field__entityFactory);
    injectMembersBindings.add(field__purchasingService);
    injectMembersBindings.add(field__analyticsTracker);
  }
  
  /**
   * Returns the fully injected instance.
   */
  @Override
  public EntitlementService get() {
    // The constructor runs before any field is set, so it sees only the three values passed to it
    // and the nine injected fields are still null.
    EntitlementService result = new EntitlementService(parameter_signalFactory.get(), parameter_sharedPreferencesFactory.get(), parameter_networkUtils.get());
    // Field injection follows construction, so callers of get receive a fully populated instance.
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields
   * in the specified instance.
   */
  @Override
  public void injectMembers(EntitlementService object) {
    // Fields are written directly, which works because they are package-visible in
    // EntitlementService and this adapter sits in the same package.
    object._httpUtils = field__httpUtils.get();
    object._settingsService = field__settingsService.get();
    object._entitlementParser = field__entitlementParser.get();
    object._deviceUtils = field__deviceUtils.get();
    object._directEntitlementService = field__directEntitlementService.get();
    object._backgroundExecutor = field__backgroundExecutor.get();
    object._entityFactory = field__entityFactory.get();
    object._purchasingService = field__purchasingService.get();
    object._analyticsTracker = field__analyticsTracker.get();
  }
}
