package com.quaroria.jones.placeholder;

import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation that performs the following:
 * <ul>
 * <li>Creates field {@link java.lang.reflect.Constructor}s to invoke when constructing instances of
 * the bound type.</li>
 * <li>Links field bindings for injectable fields and method parameters.</li>
 * <li>Retrieves field values and sets them on fully injected instances.</li>
 * <li>Calls injectable methods on fully injected instances.</li>
 * </ul>
 * <p>
 * This class is an internal implementation detail of the <a
 * href="http://square.github.com/dagger">Dagger dependency injector</a>, and its existence (including
 * name, implementation, and internals) may change without notice. Application code must only
 * interact with Dagger via its public API.
 *
 */
public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment> implements MembersInjector<TestDpsDownloadTaskFragment>, Provider<TestDpsDownloadTaskFragment> {
  /**
   * Bindings are filled in by attach and read by injectMembers, so attach must run first.
   */
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsDownloadManager> _downloadManager;

  public TestDpsDownloadTaskFragment$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so every get() builds a new fragment.
    super("com.quaroria.jones.placeholder.TestDpsDownloadTaskFragment", "members/com.quaroria.jones.placeholder.TestDpsDownloadTaskFragment", false, TestDpsDownloadTaskFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Looks bindings up by fully qualified type name; a rename of the class must be matched by
    // this string.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.quaroria.jones.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies of members injections at run time
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed only as member dependencies, because the constructor takes no
    // arguments.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_downloadManager);
  }

  /**
   * Returns a fully-injected instance of this binding's type.
   */
  @Override
  public TestDpsDownloadTaskFragment get() {
    // The fragment constructor already injects itself through the application graph, so these
    // fields are then set a second time.
    TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its' dependencies.
   */
  @Override
  public void injectMembers(TestDpsDownloadTaskFragment object) {
    // Overwrites the fields set during construction with the values from the linked bindings.
    object._threadUtils = _threadUtils.get();
    object._downloadManager = _downloadManager.get();
  }
}
