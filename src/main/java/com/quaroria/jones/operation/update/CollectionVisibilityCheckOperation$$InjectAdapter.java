/*
 * Lets Dagger fill the injected fields of a CollectionVisibilityCheckOperation. attach looks up
 * the EntitlementService binding and the members binding of EntityUpdateCheckOperation through the
 * Linker. getDependencies lists both for graph validation. injectMembers sets _entitlementService
 * before delegating to the superclass binding. Both bindings stay null until attach has run, so
 * injectMembers depends on it.
 */
package com.quaroria.jones.operation.update;

import com.quaroria.jones.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation> implements MembersInjector<CollectionVisibilityCheckOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityUpdateCheckOperation> supertypeBinding;

  public CollectionVisibilityCheckOperation$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.operation.update.CollectionVisibilityCheckOperation", false, com.quaroria.jones.operation.update.CollectionVisibilityCheckOperation.class);
  }
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", com.quaroria.jones.operation.update.CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
    supertypeBinding = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/com.quaroria.jones.operation.update.EntityUpdateCheckOperation", com.quaroria.jones.operation.update.CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertypeBinding);
  }
  @Override public void injectMembers(CollectionVisibilityCheckOperation object) {
    object._entitlementService = _entitlementService.get();
    // The superclass binding fills _httpUtils, _entityFactory and the other inherited fields, then
    // continues up to Operation.
    supertypeBinding.injectMembers(object);
  }
}
