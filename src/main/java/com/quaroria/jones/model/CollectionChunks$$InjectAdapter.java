/*
 * Dagger members-injection binding that fills the instance fields of a CollectionChunks created
 * elsewhere. attach looks up, by key, the bindings for four dependencies (entity factory, database
 * utilities, exception utilities, dependency helper), and getDependencies reports them to the
 * graph so they are linked first. injectMembers then copies each binding's value into the matching
 * field. attach must run before injectMembers, or the binding fields are still null.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.operation.helpers.CollectionDependencyHelper;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<CollectionDependencyHelper> _helper;

  public CollectionChunks$$InjectAdapter() {
    // Passing no provide key makes this binding only inject members, never construct an instance;
    // the false flag marks it as not a singleton.
    super(null, "members/com.quaroria.jones.model.CollectionChunks", false, CollectionChunks.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", CollectionChunks.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", CollectionChunks.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.quaroria.jones.utils.ExceptionUtils", CollectionChunks.class, getClass().getClassLoader());
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.quaroria.jones.operation.helpers.CollectionDependencyHelper", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set because they are needed only for field injection, not for
    // building an instance.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_helper);
  }

  @Override
  public void injectMembers(CollectionChunks object) {
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._helper = _helper.get();
  }

}
