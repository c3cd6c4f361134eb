package com.quaroria.jones.downloadmanager;

import com.quaroria.jones.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of static dependencies, and a factory for constructing
 * instances.
 */
public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager> implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager> {
  private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
  private Binding<LoggingService> _loggingService;

  public DpsDownloadManager$$InjectAdapter() {
    // The final true marks this binding as a singleton, matching the @Singleton on the class.
    super("com.quaroria.jones.downloadmanager.DpsDownloadManager", "members/com.quaroria.jones.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
  }

  /**
   * Invoked before the Binder that contains this {@code Binding} is linked.
   * Bindings can use this call to create references to other bindings they
   * depend on.
   *
   * @param linker the linker that manages this binding.
   */
  @Override
  public void attach(Linker linker) {
    // Both bindings are resolved against DpsDownloadManager's class loader; a name that fails to
    // resolve surfaces when the linker links the graph.
    _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding("com.quaroria.jones.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.quaroria.jones.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
  }

  /**
   * Collects any dependencies to the supplied set.
   *
   * @param getBindings the set of dependencies needed to satisfy {@link #get()}.
   * @param injectMembersBindings the set of dependencies needed to satisfy
   *     {@link #injectMembers}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are field injections, so they go only into injectMembersBindings; the
    // constructor takes none.
    injectMembersBindings.add(_downloadRunnableFactory);
    injectMembersBindings.add(_loggingService);
  }

  /**
   * Returns a new {@code DpsDownloadManager} instance with all dependencies
   * injected.
   *
   * @return a new {@code DpsDownloadManager} instance with all dependencies
   *     injected.
   */
  @Override
  public DpsDownloadManager get() {
    // The constructor already injects itself through the application graph, so injectMembers then
    // sets the same two fields a second time.
    DpsDownloadManager result = new DpsDownloadManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object} that
   * were requested in {@link #getDependencies}.
   *
   * @param object an instance that requires injection but wasn't constructed
   *     by this binding.
   */
  @Override
  public void injectMembers(DpsDownloadManager object) {
    object._downloadRunnableFactory = _downloadRunnableFactory.get();
    object._loggingService = _loggingService.get();
  }
}
