package com.quaroria.jones.collectionview;

import com.quaroria.jones.collectionview.controller.CollectionViewUtils;
import com.quaroria.jones.collectionview.controller.ViewControllerFactory;
import com.quaroria.jones.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.quaroria.jones.collectionview.CollectionFragment}.
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment>
    implements Provider<CollectionFragment>, MembersInjector<CollectionFragment> {

  private Binding<ViewControllerFactory> _controllerFactory;

  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<SignalFactory> _signalFactory;

  public CollectionFragment$$InjectAdapter() {
    // Gives the provider key and the members-injection key. NOT_SINGLETON means each get() builds
    // a new fragment.
    super("com.quaroria.jones.collectionview.CollectionFragment", "members/com.quaroria.jones.collectionview.CollectionFragment", NOT_SINGLETON, CollectionFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is looked up by the fully qualified type name; if a class is renamed, this
    // string must change too, or the lookup fails at run time.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.quaroria.jones.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.quaroria.jones.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings needed to inject the members of this type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field injections, so they are reported only as members bindings; getBindings
    // is left empty because there are no constructor arguments.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields in the given instance,
   * recursively injecting any dependencies of the instance.
   *
   * @param object An object containing members with {@link javax.inject.Inject @Inject} annotations
   */
  @Override
  public void injectMembers(CollectionFragment object) {
    object._controllerFactory = _controllerFactory.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._signalFactory = _signalFactory.get();
  }

  /**
   * Returns a provider for {@link com.quaroria.jones.collectionview.CollectionFragment}.
   */
  @Override
  public CollectionFragment get() {
    // The fragment constructor already injects itself through the application graph, so injecting
    // again here sets the same fields a second time.
    CollectionFragment result = new CollectionFragment();
    injectMembers(result);
    return result;
  }

}
