/*
 * Injects a NavigationController's fields through Dagger's runtime binding API. attach asks the
 * linker for the ThreadUtils and BackgroundExecutor bindings, getDependencies reports them, and
 * injectMembers copies each binding's value into the controller. attach must run before
 * injectMembers, because both binding fields stay null until then.
 */
package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * GENERATED. DO NOT MODIFY.
 *
 * This class supports Dagger dependency injection and thus, should not be modified manually.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements
  MembersInjector<NavigationController> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;

  public NavigationController$$InjectAdapter() {
    // A null provide key with a members/ key and a false singleton flag makes this a
    // field-injection-only binding.
    super(null, "members/com.quaroria.jones.collectionview.controller.NavigationController", false,
      NavigationController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", NavigationController.class,
      getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor",
      NavigationController.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled, because neither binding is used to construct the controller.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
  }

  @Override
  public void injectMembers(NavigationController object) {
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
  }
}
