/*
 * Builds and fills a PinCollectionDialogFragment for Dagger's runtime graph. attach() looks up a
 * binding for each of the four injected fields, getDependencies() reports them as
 * members-injection dependencies, and injectMembers() copies each binding's value into the
 * fragment. get() creates a fragment with its no-argument constructor and then injects it.
 * attach() must run before either get() or injectMembers(), because the field bindings are null
 * until then.
 */
package com.quaroria.jones.collectionview.pinning;

import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PinCollectionDialogFragment}'s members.
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment> implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
  /**
   * Resolved in attach() and read on every injection, so each fragment receives whatever its
   * binding provides at that moment.
   */
  private Binding<PinManager> _pinManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DatabaseUtils> _databaseUtils;

  public PinCollectionDialogFragment$$InjectAdapter() {
    // The plain key provides new fragments; the "members/" key is used to inject a fragment the
    // framework has already created, as onAttach() does.
    super("com.quaroria.jones.collectionview.pinning.PinCollectionDialogFragment", "members/com.quaroria.jones.collectionview.pinning.PinCollectionDialogFragment", NOT_SINGLETON, PinCollectionDialogFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // A key that matches no binding in the graph makes linking fail for this fragment.
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents", PinCollectionDialogFragment.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are field dependencies, so none go into the get-bindings set.
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_databaseUtils);
  }

  @Override
  public PinCollectionDialogFragment get() {
    // NOT_SINGLETON in the constructor means each call returns a separate fragment.
    PinCollectionDialogFragment result = new PinCollectionDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PinCollectionDialogFragment object) {
    // Direct field writes need the fragment's package-private fields and the same package.
    object._pinManager = _pinManager.get();
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._databaseUtils = _databaseUtils.get();
  }

}
