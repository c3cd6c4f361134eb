/*
 * Supplies PrefetchManager instances to a Dagger object graph. attach looks up bindings for the
 * three constructor dependencies, getDependencies reports them to the graph, and get resolves each
 * one and calls the constructor. get must run only after attach has filled the binding fields.
 */
package com.quaroria.jones.operation.prefetch;

import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation that builds instances of
 * {@code PrefetchManager} by calling
 * {@code PrefetchManager(OperationFactory, BackgroundExecutor, PreferencesService)}.
 */
public final class PrefetchManager$$InjectAdapter extends Binding<PrefetchManager>
    implements Provider<PrefetchManager> {
  /**
   * Bindings for the constructor arguments; these stay null until attach runs.
   */
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<PreferencesService> preferencesService;

  public PrefetchManager$$InjectAdapter() {
    // Registers under the class name as provide key and under a members-prefixed key; the true
    // flag marks the binding as a singleton.
    super("com.quaroria.jones.operation.prefetch.PrefetchManager", "members/com.quaroria.jones.operation.prefetch.PrefetchManager", true, PrefetchManager.class);
  }

  /** Used internally to link bindings/providers together at run time
*/
  @Override
  public void attach(Linker linker) {
    // Each lookup is keyed by the dependency's fully qualified class name and names
    // PrefetchManager as the class that requires it.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", PrefetchManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", PrefetchManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", PrefetchManager.class, getClass().getClassLoader());
  }

  /** Used internally to obtain dependencies.
*/
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(preferencesService);
  }

  /** Returns a fully injected instance of PrefetchManager.
*/
  @Override
  public PrefetchManager get() {
    // Each binding is resolved at call time, and the results are passed in the constructor's
    // parameter order.
    PrefetchManager result = new PrefetchManager(operationFactory.get(), executor.get(), preferencesService.get());
    return result;
  }

}
