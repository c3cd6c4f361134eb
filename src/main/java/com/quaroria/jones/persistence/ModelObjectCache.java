/*
 * Caches ORM objects by class and id. When a new Persistent instance that asks for
 * post-construction is stored, it is injected from the application graph and its postConstruct is
 * called.
 */
package com.quaroria.jones.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
	@Inject
	ObjectGraph applicationGraph;

	@Inject
	public ModelObjectCache () {
		super(true);
	}

	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		T existingData = this.get(clazz, id);
		// This compares references, so storing the same instance again does nothing, and a
		// different instance with the same id replaces the old one.
		if (existingData != data) {
			super.put(clazz, id, data);
			if (data instanceof Persistent) {
				if (((Persistent) data).shouldPostConstruct()) {
					applicationGraph.inject(data);
					((Persistent) data).postConstruct();
				}
			}
		}
	}

	/**
	 * A put that does not post construct a data object.
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
		T existingData = this.get(clazz, id);
		if (existingData != data) {
			super.put(clazz, id, data);
		}
	}
}
