/*
 * Lets Dagger build PeekabooManager through its injected constructor. attach looks up bindings for
 * Context and PreferencesService, and getDependencies lists both as constructor dependencies. get
 * passes their current values to the constructor.
 */
package com.quaroria.jones.placeholder.peekaboo;

import android.content.Context;

import com.quaroria.jones.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public PeekabooManager$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class. Nothing is
    // injected into fields, so only Provider is implemented.
    super("com.quaroria.jones.placeholder.peekaboo.PeekabooManager", "members/com.quaroria.jones.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  @Override public PeekabooManager get() {
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }

}
