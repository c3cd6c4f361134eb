package com.quaroria.jones.analytics;

import com.quaroria.jones.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BannerEvents>} implementation which satisfies Dagger's
 * compile-time verification requirements.  Supports both constructor and
 * member injections.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents>
implements Provider<BannerEvents>, MembersInjector<BannerEvents> {
  /**
   * These are the bindings for the BannerEvents fields of the same names, filled in attach().
   */
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;

  public BannerEvents$$InjectAdapter() {
    // The first key is for provision and the "members/" key for member injection; true marks a
    // singleton.
    super("com.quaroria.jones.analytics.BannerEvents", "members/com.quaroria.jones.analytics.BannerEvents", true, BannerEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   *
   * @param linker the linker used to request
   * {@code @Inject}-annotated constructors' dependencies.
   */
  @Override public void attach(Linker linker) {
    // A binding is requested by type name, with BannerEvents as the requester in linker errors.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.quaroria.jones.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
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
    // Only field dependencies exist, so getBindings is left empty.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Returns a fully injected instance of {@code
   * com.quaroria.jones.analytics.BannerEvents}.  Injectable
   * fields will be injected before the instance is returned.
   *
   * @return a fully injected instance of
   * {@code com.quaroria.jones.analytics.BannerEvents}.
   */
  @Override public BannerEvents get() {
    // Construction and injection are separate steps; the object is complete only after
    // injectMembers().
    BannerEvents result = new BannerEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} fields in the provided instance of
   * {@code com.quaroria.jones.analytics.BannerEvents}.
   *
   * @param object An instance of
   * {@code com.quaroria.jones.analytics.BannerEvents} in which
   * to inject dependencies.
   */
  @Override public void injectMembers(BannerEvents object) {
    // Each @Inject field of BannerEvents needs an assignment here.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
