/*
 * Dagger binding that creates SharedResource instances and injects their members by handing each
 * object to Entity's members binding. The linker must call attach before get or injectMembers,
 * because supertype stays null until then. get builds an object with the no-argument constructor
 * and then runs the same member injection.
 */
package com.quaroria.jones.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements MembersInjector<SharedResource>, Provider<SharedResource> {
  private Binding<Entity> supertype;

  public SharedResource$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() call returns a new
    // SharedResource.
    super("com.quaroria.jones.model.SharedResource", "members/com.quaroria.jones.model.SharedResource", false, SharedResource.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    supertype = (Binding<Entity>) linker.requestBinding("members/com.quaroria.jones.model.Entity", SharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Entity's binding is listed only as a members-injection dependency, because this class
    // injects nothing of its own.
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharedResource get() {
    SharedResource result = new SharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharedResource object) {
    supertype.injectMembers(object);
  }

}
