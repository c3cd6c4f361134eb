package com.quaroria.jones.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.quaroria.jones.analytics.OverlayTracker}
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  /**
   * Bound in attach; only valid after the linker has run.
   */
  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    // A null provide key makes this a members-only binding, since OverlayTracker injects itself
    // from its constructor.
    super(null, "members/com.quaroria.jones.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The key string must match the bound AnalyticsTracker type name exactly, or linking fails.
    _tracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's transitive dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency so the linker resolves it before injectMembers is called.
    injectMembersBindings.add(_tracker);
  }

  /**
   * Injects any fields and methods in {@code object}'s class which have
   * {@literal @}{@code Inject} annotations, using the bindings which this
   * {@code Binding} previously attached.
   */
  @Override public void injectMembers(OverlayTracker object) {
    // Each injection asks the binding for the tracker instance.
    object._tracker = _tracker.get();
  }

}
