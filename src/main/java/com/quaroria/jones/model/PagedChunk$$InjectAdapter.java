/*
 * Connects PagedChunk to Dagger's object graph. attach asks the Linker for bindings of the three
 * instance-level dependencies, and getDependencies reports them as members-injection dependencies.
 * get builds a chunk with the no-argument constructor and then fills its fields through
 * injectMembers. attach must run before get or injectMembers, because both read the bindings it
 * stores.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PagedChunk>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 *   <li>Injecting Fields annotated with {@code @}<code>Inject</code>
 *   <li>Providing the injected {@code PagedChunk} instances
 * </ul>
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements Provider<PagedChunk>, MembersInjector<PagedChunk> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;

  public PagedChunk$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key. false marks the
    // binding as not a singleton, so each get call makes a new chunk.
    super("com.quaroria.jones.model.PagedChunk", "members/com.quaroria.jones.model.PagedChunk", false, PagedChunk.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set and none into the get set, because they are
    // assigned to fields after construction rather than passed to a constructor.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
  }

  @Override
  public PagedChunk get() {
    // A field initializer in PagedChunk reads the static _signalFactory, so static injection for
    // PagedChunk must already have run. The no-argument constructor marks the new chunk as
    // persisted.
    PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PagedChunk object) {
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
  }
}
