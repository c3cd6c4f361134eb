/*
 * Lets the injector create a CardTemplate and fill its injected fields. attach must run first: it
 * resolves the parser binding and the Entity members binding, and getDependencies reports both as
 * member-injection needs. get builds an empty instance and then calls injectMembers. injectMembers
 * sets the parser and passes the object on to the Entity binding, so the superclass's fields are
 * filled too.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate>
    implements Provider<CardTemplate>, MembersInjector<CardTemplate> {

  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<Entity> supertype;

    public CardTemplate$$InjectAdapter() {
        // The first key names the provided type and the second names the members-injection entry
        // for the same class.
        super("com.quaroria.jones.model.CardTemplate", "members/com.quaroria.jones.model.CardTemplate",
                false, CardTemplate.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding(
                "com.quaroria.jones.utils.EntityDeliveryServiceParser", CardTemplate.class,
                getClass().getClassLoader());

        supertype = (Binding<Entity>)linker.requestBinding(
                "members/com.quaroria.jones.model.Entity", CardTemplate.class,
                getClass().getClassLoader(), false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(supertype);
    }

    @Override public CardTemplate get() {
        CardTemplate result = new CardTemplate();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(CardTemplate object) {
        object._entityParser = _entityParser.get();
        supertype.injectMembers(object);
    }
}
