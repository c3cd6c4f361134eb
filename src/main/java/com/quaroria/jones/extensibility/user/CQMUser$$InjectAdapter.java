package com.quaroria.jones.extensibility.user;

import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.extensibility.CQMCordovaPlugin;
import com.quaroria.jones.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link CQMUser CQMUser}
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements MembersInjector<CQMUser>, Provider<CQMUser> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CQMCordovaPlugin> supertype;

  /**
   * The false argument marks the binding as not a singleton, so get builds a new CQMUser each
   * time.
   */
  public CQMUser$$InjectAdapter() {
    super("com.quaroria.jones.extensibility.user.CQMUser", "members/com.quaroria.jones.extensibility.user.CQMUser", false, CQMUser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", CQMUser.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.quaroria.jones.auth.AuthenticationModel", CQMUser.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", CQMUser.class, getClass().getClassLoader());
    // This links the members binding of the superclass so its injections run after this class's
    // own fields are set.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.quaroria.jones.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings needed for member injection to the given sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All bindings are member-injection dependencies; the constructor takes none.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance, per this injector's preferred constructor.
   */
  @Override
  public CQMUser get() {
    // The CQMUser constructor already injects itself from the application graph, so these fields
    // are assigned twice.
    CQMUser result = new CQMUser();
    injectMembers(result);
    return result;
  }

  /**
   * Performs field and method injections on {@code object} and its supertypes.
   */
  @Override
  public void injectMembers(CQMUser object) {
    // Each get() resolves the current binding, so whether instances are shared depends on how each
    // binding is scoped.
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._networkUtils = _networkUtils.get();
    supertype.injectMembers(object);
  }

}
