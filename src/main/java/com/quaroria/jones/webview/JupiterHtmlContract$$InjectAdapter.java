/*
 * Dagger members injector for JupiterHtmlContract. attach resolves the ThreadUtils binding,
 * getDependencies lists it for members injection, and injectMembers assigns the resolved instance
 * to the contract's protected field.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JupiterHtmlContract$$InjectAdapter extends Binding<JupiterHtmlContract> implements MembersInjector<JupiterHtmlContract> {
  private Binding<ThreadUtils> _threadUtils;

  public JupiterHtmlContract$$InjectAdapter() {
    // The null provide key and false singleton flag mean this binding only injects fields and
    // never constructs a contract.
    super(null, "members/com.quaroria.jones.webview.JupiterHtmlContract", false, JupiterHtmlContract.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", JupiterHtmlContract.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(JupiterHtmlContract object) {
    // attach must have run first, or the binding read here is null.
    object._threadUtils = _threadUtils.get();
  }
}
