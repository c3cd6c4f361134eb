/*
 * Supplies ContentElement instances to the Dagger object graph and fills the injected members of
 * existing ones. attach has to run first to resolve the EntitlementService binding and the Entity
 * members binding. get then builds a fresh object through the package-private no-argument
 * constructor and hands it to injectMembers. injectMembers sets _entitlementService and passes the
 * inherited fields to the Entity binding.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentElement$$InjectAdapter
    extends Binding<ContentElement>
    implements MembersInjector<ContentElement>, Provider<ContentElement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    // The singleton flag is false, so each get call yields a new object; the last argument names
    // the class that required this binding.
    super("com.quaroria.jones.model.ContentElement<T>", "members/com.quaroria.jones.model.ContentElement", false, ContentElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.quaroria.jones.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentElement get() {
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
