package com.quaroria.jones.analytics;

import com.quaroria.jones.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.quaroria.jones.analytics.SearchEvents}
 */
public final class SearchEvents$$InjectAdapter extends Binding<SearchEvents> implements MembersInjector<SearchEvents>, Provider<SearchEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;

  public SearchEvents$$InjectAdapter() {
    // Provides SearchEvents under its class key and as a singleton; the true flag marks the
    // singleton.
    super("com.quaroria.jones.analytics.SearchEvents", "members/com.quaroria.jones.analytics.SearchEvents", true, SearchEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", SearchEvents.class, getClass().getClassLoader());
    // Both keys must match the bound type names exactly; a missing binding fails at link time.
    _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("com.quaroria.jones.analytics.metrics.ReferralMetrics", SearchEvents.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's transitive dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both fields are members dependencies, resolved before injectMembers runs.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Returns a new, fully injected instance.
   */
  @Override public SearchEvents get() {
    // The constructor is empty, so injected fields stay null until injectMembers runs on the next
    // line.
    SearchEvents result = new SearchEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any fields and methods in {@code object}'s class which have
   * {@literal @}{@code Inject} annotations, using the bindings which this
   * {@code Binding} previously attached.
   */
  @Override public void injectMembers(SearchEvents object) {
    // The order is not significant; neither field is read during injection.
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
