/*
 * Supplies PurgeManager instances to the Dagger object graph. attach looks up a binding by key for
 * each of the five constructor dependencies, and getDependencies reports those bindings so the
 * linker can link them. get then builds a new PurgeManager from their current values. attach must
 * run before get, because get dereferences the fields that attach fills.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager> implements Provider<PurgeManager> {
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  public PurgeManager$$InjectAdapter() {
    // The provide key is the fully qualified class name and the members key carries the "members/"
    // prefix. The true flag marks the binding as a singleton, matching the @Singleton annotation
    // on PurgeManager.
    super("com.quaroria.jones.operation.purge.PurgeManager", "members/com.quaroria.jones.operation.purge.PurgeManager", true, PurgeManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is requested on behalf of PurgeManager.class and resolved with this adapter's class
    // loader.
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", PurgeManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", PurgeManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only get-time bindings are reported and the members-injection set stays empty, because
    // PurgeManager receives every dependency through its constructor.
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

  @Override
  public PurgeManager get() {
    // Each dependency is resolved at call time and passed in the order the @Inject constructor
    // declares its parameters.
    PurgeManager result = new PurgeManager(settingsService.get(), executor.get(), operationFactory.get(), fileUtils.get(), databaseUtils.get());
    return result;
  }
}
