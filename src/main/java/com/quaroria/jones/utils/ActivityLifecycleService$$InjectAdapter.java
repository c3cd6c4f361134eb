/*
 * Supplies ActivityLifecycleService through Dagger's binding graph by constructor injection.
 * attach resolves the MainApplication and SignalFactory bindings, getDependencies reports both as
 * dependencies of get, and get passes their instances straight to the constructor. No members are
 * injected, so the class implements only Provider. attach must run before get, since both binding
 * fields start null.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for: com.quaroria.jones.utils.ActivityLifecycleService
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // true marks the binding as a singleton, so the constructor, and with it the callback
    // registration, runs once per graph.
    super("com.quaroria.jones.utils.ActivityLifecycleService", "members/com.quaroria.jones.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.quaroria.jones.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }

}
