/*
 * Dagger binding that builds DirectEntitlementService: attach looks up the five dependency
 * bindings from the linker, getDependencies reports them for graph checks, and get constructs the
 * service and fills its fields through injectMembers. attach must have run before get or
 * injectMembers, because the binding fields are only set there.
 */
package com.quaroria.jones.entitlement;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DirectEntitlementService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the type's dependencies
 * <li>Providing instances when requested
 * </ul>
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService> {
  /**
   * Bindings for each injected field of the service; all are null until attach runs.
   */
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementParser> _xmlParser;
  private Binding<AnalyticsTracker> _analyticsTracker;

  public DirectEntitlementService$$InjectAdapter() {
    // Registers the provide key and the members key under the service's class name and marks the
    // binding as a singleton, matching the class's @Singleton annotation.
    super("com.quaroria.jones.entitlement.DirectEntitlementService", "members/com.quaroria.jones.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name, with
    // DirectEntitlementService.class passed as the requester and this adapter's class loader used
    // to resolve it.
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", DirectEntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.quaroria.jones.entitlement.DirectEntitlementParser", DirectEntitlementService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", DirectEntitlementService.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set because the service receives them through fields
    // rather than constructor parameters, so nothing is added to getBindings.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_xmlParser);
    injectMembersBindings.add(_analyticsTracker);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<DirectEntitlementService>}.
   */
  @Override
  public DirectEntitlementService get() {
    // The @Inject constructor takes no arguments, so the instance is created first and its fields
    // are filled afterwards.
    DirectEntitlementService result = new DirectEntitlementService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementService object) {
    // Direct assignment works because the service's fields are package-private and this adapter is
    // in the same package; each value comes from the matching binding's get.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._xmlParser = _xmlParser.get();
    object._analyticsTracker = _analyticsTracker.get();
  }

}
