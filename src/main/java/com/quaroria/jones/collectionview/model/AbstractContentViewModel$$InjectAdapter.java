/*
 * Dagger members-injection binding for AbstractContentViewModel. attach asks the linker for the
 * SignalFactory binding, getDependencies reports it as a members dependency, and injectMembers
 * copies its current value into the target's _signalFactory field. attach must run before
 * injectMembers, because _signalFactory is null until then. The constructor passes a null provide
 * key and false for singleton, so this binding only injects members.
 */
package com.quaroria.jones.collectionview.model;

import com.quaroria.jones.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of AbstractContentViewModel.
 */
public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel> implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.collectionview.model.AbstractContentViewModel", false, com.quaroria.jones.collectionview.model.AbstractContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    // The class is passed as the requester and the adapter's own class loader is passed for
    // lookup.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", com.quaroria.jones.collectionview.model.AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
