/*
 * Supplies Layout objects to a Dagger object graph and fills the injected fields of existing ones.
 * attach must run first; it looks up bindings for the parser, entity factory and signal factory
 * fields, plus a members binding for the Entity superclass. get builds a Layout with its no-arg
 * constructor and then injects it. injectMembers assigns the three fields directly, which works
 * because they are package-private and this class shares Layout's package. getDependencies lists
 * all four bindings as member-injection dependencies.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Layout$$InjectAdapter extends Binding<Layout> implements Provider<Layout>, MembersInjector<Layout> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Entity> supertype;

  public Layout$$InjectAdapter() {
    super("com.quaroria.jones.model.Layout", "members/com.quaroria.jones.model.Layout", false, Layout.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.quaroria.jones.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", Layout.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.quaroria.jones.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Layout get() {
    Layout result = new Layout();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Layout object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._signalFactory = _signalFactory.get();
    // The Entity superclass's own injected fields are filled after Layout's fields.
    supertype.injectMembers(object);
  }

}
