/*
 * Supplies CollectionElement instances to the Dagger object graph. attach asks the linker for the
 * SignalFactory, BackgroundExecutor and EntityFactory bindings, and getDependencies reports all
 * three as members-injection dependencies. injectMembers copies each binding's current value into
 * the matching package-private field. get builds an element with the no-argument constructor and
 * then injects it, so attach must have run before get or injectMembers is called.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement>
    implements MembersInjector<CollectionElement>, Provider<CollectionElement> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;

  public CollectionElement$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key for the class;
    // false marks the binding as not a singleton, so each get returns a new element.
    super("com.quaroria.jones.model.joins.CollectionElement", "members/com.quaroria.jones.model.joins.CollectionElement", false, CollectionElement.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
  }

  @Override public CollectionElement get() {
    CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CollectionElement object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
  }

}
