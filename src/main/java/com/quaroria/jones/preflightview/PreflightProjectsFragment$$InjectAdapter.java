/*
 * Lets Dagger both create and member-inject PreflightProjectsFragment. attach resolves bindings
 * for the fragment's two injected fields, getDependencies reports them as field dependencies, and
 * get constructs the fragment through its no-argument constructor and then calls injectMembers.
 * The fragment's constructor also injects itself through the application graph, so an instance
 * from get receives these fields in both places.
 */
package com.quaroria.jones.preflightview;

import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding between {@code members/} keys and their associated members.
 */
public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment>
    implements MembersInjector<PreflightProjectsFragment>, Provider<PreflightProjectsFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreflightModel> _preflightModel;

  public PreflightProjectsFragment$$InjectAdapter() {
    // Unlike a members-only binding, a non-null provide key is passed here, so the fragment type
    // itself can be requested from the graph and served by get; false is the singleton flag.
    super("com.quaroria.jones.preflightview.PreflightProjectsFragment", "members/com.quaroria.jones.preflightview.PreflightProjectsFragment", false, com.quaroria.jones.preflightview.PreflightProjectsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  public void attach(Linker linker) {
      _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", com.quaroria.jones.preflightview.PreflightProjectsFragment.class, getClass().getClassLoader());
      _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.quaroria.jones.preflightview.PreflightModel", com.quaroria.jones.preflightview.PreflightProjectsFragment.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings for the instance's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members-injection set, because the fragment is built with a no-argument
    // constructor and receives them through fields.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preflightModel);
  }

  /**
   * Constructs an instance and perform members injection.
   */
  @Override
  public PreflightProjectsFragment get() {
     com.quaroria.jones.preflightview.PreflightProjectsFragment result = new com.quaroria.jones.preflightview.PreflightProjectsFragment();
     // Injection follows construction, so field values from this binding replace whatever the
     // constructor's own injection set.
     injectMembers(result);
     return result;
  }

  /**
   * Injects any member fields annotated with @Inject.
   */
  @Override
  public void injectMembers(PreflightProjectsFragment object) {
    // Assigns to package-private fields, which is why this class must share the fragment's
    // package.
    object._threadUtils = _threadUtils.get();
    object._preflightModel = _preflightModel.get();
  }
}
