/*
 * Builds and fills a PaywallDialogFragment for Dagger's runtime graph. attach() must run first: it
 * looks up one binding per injected field by its type key, and until then the four fields are
 * null. getDependencies() reports those bindings as members-injection dependencies so the graph
 * can be checked. get() creates a new fragment and hands it to injectMembers(), which copies each
 * binding's current value into the matching field.
 */
package com.quaroria.jones.collectionview.paywall;

import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PaywallDialogFragment}'s members.
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment> implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
  /**
   * Each binding is resolved in attach() and read in injectMembers(), so injecting before attach()
   * would dereference null.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DatabaseUtils> _databaseUtils;

  public PaywallDialogFragment$$InjectAdapter() {
    // The first key lets the graph provide the fragment; the "members/" key lets it inject an
    // instance built elsewhere; NOT_SINGLETON means every get() returns a new fragment.
    super("com.quaroria.jones.collectionview.paywall.PaywallDialogFragment", "members/com.quaroria.jones.collectionview.paywall.PaywallDialogFragment", NOT_SINGLETON, PaywallDialogFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key strings are fully qualified type names and must match how those types are bound, or
    // linking fails for this fragment.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.quaroria.jones.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.quaroria.jones.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The bindings go into the members set only, because none of them are constructor arguments.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_databaseUtils);
  }

  @Override
  public PaywallDialogFragment get() {
    // The no-argument constructor is used, then the fields are set through the same path as an
    // externally created instance.
    PaywallDialogFragment result = new PaywallDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PaywallDialogFragment object) {
    // The fields are package-private in PaywallDialogFragment, which is why this adapter shares
    // its package.
    object._viewFactory = _viewFactory.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._databaseUtils = _databaseUtils.get();
  }

}
