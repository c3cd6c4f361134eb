/*
 * Dagger provider binding that builds the singleton PinManager from ten injected services. The
 * linker first calls attach, which looks up one binding per constructor parameter by its fully
 * qualified type name. getDependencies then reports those bindings so the object graph can check
 * and link them. Only after that does get pull a value from each binding and pass them, in
 * constructor order, to the PinManager constructor.
 */
package com.quaroria.jones.collectionview.pinning;

import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.ActivityLifecycleService;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.ExceptionUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
  /**
   * One binding per PinManager constructor parameter; each stays null until attach runs, so get
   * must not be called before linking.
   */
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DatabaseUtils> databaseUtils;
  private Binding<PreferencesService> preferenceService;
  private Binding<CollectionEvents> collectionEvents;
  private Binding<ExceptionUtils> exceptionUtils;
  private Binding<PinUtils> pinUtils;

  public PinManager$$InjectAdapter() {
    // The first key is used for provision and the second for members injection; the true flag
    // marks the binding as a singleton; PinManager.class is recorded as the requester in linker
    // errors.
    super("com.quaroria.jones.collectionview.pinning.PinManager", "members/com.quaroria.jones.collectionview.pinning.PinManager", true, PinManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup names PinManager as the requesting class and uses this adapter's class loader;
    // the unchecked casts rely on the key string matching the field's type.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.quaroria.jones.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
    collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
    exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.quaroria.jones.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
    pinUtils = (Binding<PinUtils>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All ten bindings go into getBindings because PinManager receives everything through its
    // constructor; injectMembersBindings is left empty since no fields are injected after
    // construction.
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(signalFactory);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(databaseUtils);
    getBindings.add(preferenceService);
    getBindings.add(collectionEvents);
    getBindings.add(exceptionUtils);
    getBindings.add(pinUtils);
  }

  @Override
  public PinManager get() {
    // The argument order must match the PinManager constructor exactly, as several parameters
    // could be confused if reordered; each get() may itself construct or return a shared instance.
    PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get(), pinUtils.get());
    return result;
  }

}
