/*
 * Dagger members-injection adapter for OverlayBindingActionService. attach() asks the Linker for
 * the BindingsFactory binding, getDependencies() reports it as a members-injection dependency, and
 * injectMembers() copies its instance into the service's field. attach() must run before
 * injectMembers(), or the binding field is still null.
 */
package com.quaroria.jones.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService>
        implements MembersInjector<OverlayBindingActionService> {
  private Binding<BindingsFactory> _bindingsFactory;

  public OverlayBindingActionService$$InjectAdapter() {
    // A null provide key means this binding only injects members and cannot supply new instances;
    // false marks it as not a singleton.
    super(null, "members/com.quaroria.jones.content.overlays.binding.OverlayBindingActionService", false, OverlayBindingActionService.class);
  }

  @Override public void attach(Linker linker) {
    _bindingsFactory = (Binding<BindingsFactory>) linker.requestBinding("com.quaroria.jones.content.overlays.binding.BindingsFactory", OverlayBindingActionService.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bindingsFactory);
  }

  @Override public void injectMembers(OverlayBindingActionService object) {
    object._bindingsFactory = _bindingsFactory.get();
  }
}
