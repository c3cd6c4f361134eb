/*
 * Injects the single BackgroundExecutor field of an UpdatePill that already exists. attach
 * resolves the binding, getDependencies lists it for linking, and injectMembers assigns its value
 * straight to the package-visible field.
 */
package com.quaroria.jones.browseview.view;

import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UpdatePill$$InjectAdapter extends Binding<UpdatePill> implements MembersInjector<UpdatePill> {
  private Binding<BackgroundExecutor> _executor;

  public UpdatePill$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.browseview.view.UpdatePill", false, UpdatePill.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", UpdatePill.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members dependency, since this binding never constructs an UpdatePill.
    injectMembersBindings.add(_executor);
  }

  @Override
  public void injectMembers(UpdatePill object) {
    object._executor = _executor.get();
  }

}
