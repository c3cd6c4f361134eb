package com.quaroria.jones.analytics;

import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ArticleEvents>} implementation which satisfies Dagger's
 * compile-time verification requirements.  Supports both constructor and
 * member injections.
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents>
implements Provider<ArticleEvents>, MembersInjector<ArticleEvents> {
  /**
   * Each field is the binding for the ArticleEvents field of the same name, set in attach() and
   * read in injectMembers().
   */
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<SettingsService> _settingsService;

  public ArticleEvents$$InjectAdapter() {
    // The key names the type for provision and the "members/" key names it for member injection;
    // true marks the binding as a singleton.
    super("com.quaroria.jones.analytics.ArticleEvents", "members/com.quaroria.jones.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   *
   * @param linker the linker used to request
   * {@code @Inject}-annotated constructors' dependencies.
   */
  @Override public void attach(Linker linker) {
    // Bindings are looked up by the fully qualified type name; a name that no longer matches the
    // type leaves the dependency unresolved.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.quaroria.jones.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.quaroria.jones.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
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
    // All five are field dependencies, so they go into the members set; the constructor takes no
    // arguments, so getBindings stays empty.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Returns a fully injected instance of {@code
   * com.quaroria.jones.analytics.ArticleEvents}.  Injectable
   * fields will be injected before the instance is returned.
   *
   * @return a fully injected instance of
   * {@code com.quaroria.jones.analytics.ArticleEvents}.
   */
  @Override public ArticleEvents get() {
    // The no-argument constructor runs first; fields are null until injectMembers() fills them.
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} fields in the provided instance of
   * {@code com.quaroria.jones.analytics.ArticleEvents}.
   *
   * @param object An instance of
   * {@code com.quaroria.jones.analytics.ArticleEvents} in which
   * to inject dependencies.
   */
  @Override public void injectMembers(ArticleEvents object) {
    // Every @Inject field in ArticleEvents needs a line here, or it stays null at run time.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
    object._settingsService = _settingsService.get();
  }

}
