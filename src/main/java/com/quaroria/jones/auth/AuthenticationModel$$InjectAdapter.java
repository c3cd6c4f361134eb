/*
 * Builds AuthenticationModel for the dependency-injection graph and hands it to Dagger. attach
 * resolves seven bindings through the Linker by type-name key. getDependencies reports two of them
 * as constructor dependencies and five as field dependencies. get constructs the model with the
 * first two and then calls injectMembers to assign the other five. attach has to run before get or
 * injectMembers, because the binding fields stay null until it does.
 */
package com.quaroria.jones.auth;

import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationModel$$InjectAdapter extends Binding<AuthenticationModel> implements MembersInjector<AuthenticationModel>, Provider<AuthenticationModel> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<AuthenticationProvider> authenticationProviderBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PinManager> pinManagerBinding;
  private Binding<DatabaseUtils> databaseUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public AuthenticationModel$$InjectAdapter() {
    // The first key provides the instance and the second injects members; the true flag marks the
    // binding as a singleton, matching the @Singleton annotation on AuthenticationModel.
    super("com.quaroria.jones.auth.AuthenticationModel", "members/com.quaroria.jones.auth.AuthenticationModel", true, AuthenticationModel.class);
  }
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified name of the requested type and must match the key under
    // which that type is bound; AuthenticationModel.class is passed as the requester and this
    // adapter's class loader is used for lookup.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
    authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.quaroria.jones.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    pinManagerBinding = (Binding<PinManager>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
    databaseUtilsBinding = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and field targets into injectMembersBindings; this
    // split has to mirror how get and injectMembers use the bindings.
    getBindings.add(signalFactoryBinding);
    getBindings.add(authenticationProviderBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(pinManagerBinding);
    injectMembersBindings.add(databaseUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override
  public AuthenticationModel get() {
    // The constructor arguments are resolved first and the fields are filled afterwards, so the
    // five injected fields are still null while the AuthenticationModel constructor runs.
    AuthenticationModel result = new AuthenticationModel(signalFactoryBinding.get(), authenticationProviderBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationModel object) {
    // The model's fields are package-private, which lets this adapter in the same package assign
    // them directly.
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._pinManager = pinManagerBinding.get();
    object._databaseUtils = databaseUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
