/*
 * Lets Dagger fill the injected fields of a CollectionUpdateCheckOperation. attach resolves the
 * CollectionDependencyHelper binding and the members binding of EntityUpdateCheckOperation through
 * the Linker. getDependencies reports both so the graph can be validated. injectMembers sets
 * _helper and then passes the object to the superclass binding, so inherited fields are filled
 * too. Both bindings are null until attach has run, so it must run first.
 */
package com.quaroria.jones.operation.update;

import com.quaroria.jones.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityUpdateCheckOperation> supertypeBinding;

  public CollectionUpdateCheckOperation$$InjectAdapter() {
    // A null provide key means this binding can only inject members of an existing operation, not
    // construct one.
    super(null, "members/com.quaroria.jones.operation.update.CollectionUpdateCheckOperation", false, com.quaroria.jones.operation.update.CollectionUpdateCheckOperation.class);
  }
  @Override public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("com.quaroria.jones.operation.helpers.CollectionDependencyHelper", com.quaroria.jones.operation.update.CollectionUpdateCheckOperation.class, getClass().getClassLoader());
    supertypeBinding = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/com.quaroria.jones.operation.update.EntityUpdateCheckOperation", com.quaroria.jones.operation.update.CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertypeBinding);
  }
  @Override public void injectMembers(CollectionUpdateCheckOperation object) {
    object._helper = _helper.get();
    supertypeBinding.injectMembers(object);
  }
}
