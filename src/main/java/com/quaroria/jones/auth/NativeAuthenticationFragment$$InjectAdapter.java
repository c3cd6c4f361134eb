/*
 * Supplies Dagger with the seven field dependencies of NativeAuthenticationFragment. attach
 * resolves one Binding per field through the Linker, and getDependencies reports them to the
 * graph. injectMembers then assigns each binding's value into the fragment's matching
 * package-visible field. get builds a fragment with its no-argument constructor and injects it.
 * attach must run before get or injectMembers, since until then every binding field is null.
 */
package com.quaroria.jones.auth;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binder generated from annotations.
 */
public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment> implements MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {
  /**
   * One binding per injected field of the fragment. Each stays null until attach fills it.
   */
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<SettingsService> _settingsService;

  public NativeAuthenticationFragment$$InjectAdapter() {
    // The first key identifies the fragment for provision and the "members/" key identifies it for
    // field injection. False marks the binding as not a singleton, so each get call builds a new
    // fragment.
    super("com.quaroria.jones.auth.NativeAuthenticationFragment", "members/com.quaroria.jones.auth.NativeAuthenticationFragment", false, NativeAuthenticationFragment.class);
  }

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name, with the fragment class
    // recorded as the type requiring it. The unchecked cast holds because each key names the same
    // type as the field.
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("com.quaroria.jones.auth.AuthenticationHandlerFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("com.quaroria.jones.auth.AuthProgressDialogFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.quaroria.jones.utils.ExternalIntentHandler", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("com.quaroria.jones.auth.AuthenticationModel", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.quaroria.jones.configuration.SettingsService", NativeAuthenticationFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into injectMembersBindings and none into getBindings. The fragment's
    // constructor takes no arguments, so every dependency is needed only for field injection.
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public NativeAuthenticationFragment get() {
    // A fresh fragment is constructed and then field-injected before it is returned.
    NativeAuthenticationFragment result = new NativeAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NativeAuthenticationFragment object) {
    // Each get() call runs at injection time, so each binding's own scope decides whether the
    // fragment receives a shared or a new instance.
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._settingsService = _settingsService.get();
  }

}
