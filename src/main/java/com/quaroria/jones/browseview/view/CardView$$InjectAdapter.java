/*
 * Fills the eleven @Inject fields of an already constructed CardView from Dagger bindings. attach
 * looks up each dependency through the Linker by its fully qualified class name and keeps the
 * returned Binding. getDependencies reports those bindings to the object graph. injectMembers then
 * reads each binding with get() and assigns the result to the matching CardView field. attach must
 * run before the other two methods, because every Binding field is null until it does.
 */
package com.quaroria.jones.browseview.view;

import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.BannerEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.operation.article.ApplicationDownloadManager;
import com.quaroria.jones.operation.prefetch.PrefetchManager;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.FontUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Serves as both a Binding and a MembersInjector for CardView, so the object graph can use it to
 * inject an existing CardView instance.
 */
public final class CardView$$InjectAdapter extends Binding<CardView> implements MembersInjector<CardView> {
  /**
   * Each field holds the resolved binding for one CardView dependency. All of them stay null until
   * attach runs.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<FontUtils> _fontUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PrefetchManager> _prefetchManager;
  private Binding<ApplicationDownloadManager> _downloadManager;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public CardView$$InjectAdapter() {
    // The null first key and the "members/" key register this binding only for filling the fields
    // of an existing CardView, never for constructing one. The false argument is the singleton
    // flag.
    super(null, "members/com.quaroria.jones.browseview.view.CardView", false, CardView.class);
  }

  /**
   * initialize linker / inject bindings
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. CardView.class is passed as the
    // type making the request, and this adapter's class loader is used to find the binding.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", CardView.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", CardView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", CardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", CardView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents", CardView.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.quaroria.jones.analytics.ArticleEvents", CardView.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.quaroria.jones.analytics.BannerEvents", CardView.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.quaroria.jones.utils.FontUtils", CardView.class, getClass().getClassLoader());
    _prefetchManager = (Binding<PrefetchManager>) linker.requestBinding("com.quaroria.jones.operation.prefetch.PrefetchManager", CardView.class, getClass().getClassLoader());
    _downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.quaroria.jones.operation.article.ApplicationDownloadManager", CardView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", CardView.class, getClass().getClassLoader());
  }

  /**
   * track dependencies
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eleven bindings go into injectMembersBindings and none into getBindings, because
    // CardView receives them only by field assignment here.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_prefetchManager);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * perform injection
   */
  @Override
  public void injectMembers(CardView object) {
    // Writes directly into CardView's fields. This only works because those fields are not private
    // and this class is in the same package. get() is called once per field for each injected
    // view.
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._fontUtils = _fontUtils.get();
    object._prefetchManager = _prefetchManager.get();
    object._downloadManager = _downloadManager.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
