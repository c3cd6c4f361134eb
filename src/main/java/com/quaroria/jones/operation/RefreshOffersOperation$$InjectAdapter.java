package com.quaroria.jones.operation;

import com.quaroria.jones.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of members declared by {@link com.quaroria.jones.operation.RefreshOffersOperation}.
 */
public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation>
              implements MembersInjector<RefreshOffersOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    // No provide key, only a members key: the constructor needs a ContentElement, so callers
    // construct the operation and the graph only fills its fields.
    super(null, "members/com.quaroria.jones.operation.RefreshOffersOperation", NOT_SINGLETON, RefreshOffersOperation.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    // Operation's members are injected through this binding; false means Operation need not
    // declare injected fields of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.quaroria.jones.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    // This class's own field is set first, then the fields declared by Operation.
    supertype.injectMembers(object);
  }

}
