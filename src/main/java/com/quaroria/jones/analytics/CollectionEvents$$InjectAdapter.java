package com.quaroria.jones.analytics;

import com.quaroria.jones.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CollectionEvents>} implementation which satisfies Dagger's
 * compile-time verification requirements.  Supports both constructor and
 * member injections.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents>
implements Provider<CollectionEvents>, MembersInjector<CollectionEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;

  public CollectionEvents$$InjectAdapter() {
    // The "members/" key supports member injection; true marks the binding as a singleton.
    super("com.quaroria.jones.analytics.CollectionEvents", "members/com.quaroria.jones.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   *
   * @param linker the linker used to request
   * {@code @Inject}-annotated constructors' dependencies.
   */
  @Override public void attach(Linker linker) {
    // CollectionEvents and SearchEvents depend on each other here, so field injection is used
    // instead of constructor arguments.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.quaroria.jones.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.quaroria.jones.analytics.SearchEvents", CollectionEvents.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's member dependencies.
   *
   * @param getBindings a {@link Set} in which to add constructor and field
   *     bindings.
   * @param injectMembersBindings a {@link Set} in which to add member
   *     bindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member dependencies; there are no constructor dependencies.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
  }

  /**
   * Returns a fully injected instance of {@code
   * com.quaroria.jones.analytics.CollectionEvents}.  Injectable
   * fields will be injected before the instance is returned.
   *
   * @return a fully injected instance of
   * {@code com.quaroria.jones.analytics.CollectionEvents}.
   */
  @Override public CollectionEvents get() {
    // Fields are assigned only after construction, so the constructor must not use them.
    CollectionEvents result = new CollectionEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} fields in the provided instance of
   * {@code com.quaroria.jones.analytics.CollectionEvents}.
   *
   * @param object An instance of
   * {@code com.quaroria.jones.analytics.CollectionEvents} in which
   * to inject dependencies.
   */
  @Override public void injectMembers(CollectionEvents object) {
    // Each @Inject field of CollectionEvents needs an assignment here, or it stays null.
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
  }

}
