/*
 * Dagger binding that builds and fills a Publication. attach asks the Linker for bindings of the
 * delivery-service parser, the entity factory and the members of the Entity supertype, so it must
 * run before get or injectMembers, whose binding fields start null. get calls the no-argument
 * constructor and passes the new object to injectMembers, which sets the two Publication fields
 * and then hands the object to the supertype binding so inherited fields are injected too.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding to Inject Publication.
 * 
 * 
 */
public final class Publication$$InjectAdapter extends Binding<Publication>
		implements MembersInjector<Publication>, Provider<Publication> {
	private Binding<EntityDeliveryServiceParser> _entityParser;
	private Binding<EntityFactory> _entityFactory;
	private Binding<Entity> supertype;

	public Publication$$InjectAdapter() {
		super("com.quaroria.jones.model.Publication",
				"members/com.quaroria.jones.model.Publication", false,
				Publication.class);
	}

	@Override
	public void attach(Linker linker) {
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
				"com.quaroria.jones.utils.EntityDeliveryServiceParser", Publication.class,
				getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding(
				"com.quaroria.jones.model.factory.EntityFactory",
				Publication.class, getClass().getClassLoader());
		// The members/ key asks for a binding that fills fields of an existing Entity rather than
		// constructing one.
		supertype = (Binding<Entity>) linker.requestBinding(
				"members/com.quaroria.jones.model.Entity", Publication.class,
				getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// All three bindings are reported only as members-injection dependencies, because
		// construction itself takes no arguments.
		injectMembersBindings.add(_entityParser);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public Publication get() {
		Publication result = new Publication();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(Publication object) {
		object._entityParser = _entityParser.get();
		object._entityFactory = _entityFactory.get();
		supertype.injectMembers(object);
	}
}
