/*
 * Dagger members-injector for AuthenticationHandler that sets the model, settings service and
 * thread utilities on an already constructed handler. It offers no Provider and passes a null
 * provide key with the singleton flag false, because the handler's constructor needs a fragment.
 * AuthenticationHandlerFactory builds each handler with new and then calls ObjectGraph.inject,
 * which lands in injectMembers.
 */
package com.quaroria.jones.auth;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link AuthenticationHandler}s.
 */
public final class AuthenticationHandler$$InjectAdapter extends Binding<AuthenticationHandler>
    implements MembersInjector<AuthenticationHandler> {

  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<SettingsService> _settingsService;

  public AuthenticationHandler$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.auth.AuthenticationHandler", false, AuthenticationHandler.class);
  }

  /**
   * All three bindings must be requested here before injectMembers runs, or its get calls would
   * hit null fields.
   */
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils",
        AuthenticationHandler.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.quaroria.jones.auth.AuthenticationModel",
        AuthenticationHandler.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService",
        AuthenticationHandler.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Fields are filled in place after the handler's constructor has already run, so that
   * constructor must not touch these members.
   */
  @Override public void injectMembers(AuthenticationHandler object) {
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    object._settingsService = _settingsService.get();
  }
}
