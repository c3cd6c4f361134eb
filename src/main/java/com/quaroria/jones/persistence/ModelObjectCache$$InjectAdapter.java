/*
 * Supplies the singleton ModelObjectCache to Dagger. It builds the cache with its no-argument
 * constructor, then injects the ObjectGraph field and any ReferenceObjectCache superclass members.
 */
package com.quaroria.jones.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ModelObjectCache}.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
	  private Binding<ObjectGraph> applicationGraph;
	  private Binding<ReferenceObjectCache> supertype;

	  public ModelObjectCache$$InjectAdapter() {
	    super("com.quaroria.jones.persistence.ModelObjectCache", "members/com.quaroria.jones.persistence.ModelObjectCache", true, ModelObjectCache.class);
	  }

	  @Override
	  public void attach(Linker linker) {
	    // Requests the graph itself, which the cache later uses to inject Persistent objects as
	    // they are stored.
	    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
	    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
	  }

	  @Override
	  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	    // Both entries are members-only, because the constructor takes no arguments and the
	    // getBindings set stays empty.
	    injectMembersBindings.add(applicationGraph);
	    injectMembersBindings.add(supertype);
	  }

	  @Override
	  public ModelObjectCache get() {
	    ModelObjectCache result = new ModelObjectCache();
	    injectMembers(result);
	    return result;
	  }

	  @Override
	  public void injectMembers(ModelObjectCache object) {
	    object.applicationGraph = applicationGraph.get();
	    supertype.injectMembers(object);
	  }
	}
