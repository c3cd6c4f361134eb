/*
 * Connects CollectionActivity to the Dagger object graph. attach asks the Linker for one binding
 * per injected field, keyed by each type's fully qualified name, and for a members binding for
 * DpsActivity. getDependencies reports every one of them as a members-injection dependency.
 * injectMembers copies each binding's get() result into the matching field of the activity and
 * then lets the DpsActivity binding fill the inherited fields. get builds a fresh activity with
 * the no-argument constructor and injects it. attach must run before getDependencies, get or
 * injectMembers, because every binding field stays null until then.
 */
package com.quaroria.jones.collectionview;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.controller.CollectionViewUtils;
import com.quaroria.jones.collectionview.controller.ViewControllerFactory;
import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.collectionview.gesture.DpsGestureListener;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.content.RendererFactory;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.preflightview.PreflightModel;
import com.quaroria.jones.push.PushService;
import com.quaroria.jones.socialshare.SocialShareService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves as the binding, the members injector and the provider for CollectionActivity at once, so
 * the graph can build new instances and inject existing ones through one object.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> {
  /**
   * Each of these fields holds the resolved binding for one injected field of the activity. All of
   * them are null until attach has run.
   */
  private Binding<SocialShareService> _socialShareService;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<DpsGestureListener> _gestureListener;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreflightModel> _preflightModel;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PushService> _pushService;
  private Binding<SearchEvents> _searchEvents;
  /**
   * Binding for the injected members that DpsActivity declares itself. It is requested under the
   * "members/" key, so the superclass's own members binding fills those fields.
   */
  private Binding<DpsActivity> supertype;

  public CollectionActivity$$InjectAdapter() {
    // The arguments are the provide key, the members key with the "members/" prefix, false so the
    // binding is not singleton-scoped, and the class that requires it.
    super("com.quaroria.jones.collectionview.CollectionActivity", "members/com.quaroria.jones.collectionview.CollectionActivity", false, CollectionActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified class name. CollectionActivity.class is passed as the
    // requester, and this adapter's class loader is used to resolve the key.
    _socialShareService = (Binding<SocialShareService>)linker.requestBinding("com.quaroria.jones.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.quaroria.jones.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.quaroria.jones.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.quaroria.jones.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding("com.quaroria.jones.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
    _gestureListener = (Binding<DpsGestureListener>)linker.requestBinding("com.quaroria.jones.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.quaroria.jones.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.quaroria.jones.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.quaroria.jones.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("com.quaroria.jones.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("com.quaroria.jones.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("com.quaroria.jones.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>)linker.requestBinding("com.quaroria.jones.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>)linker.requestBinding("com.quaroria.jones.push.PushService", CollectionActivity.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>)linker.requestBinding("com.quaroria.jones.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
    // This overload adds two flags: mustHaveInjections is false, so the lookup still succeeds if
    // DpsActivity has no injected members, and library is true.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.quaroria.jones.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into getBindings, because the
    // activity is built with a no-argument constructor and has no injected constructor parameters.
    injectMembersBindings.add(_socialShareService);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CollectionActivity get() {
    // Uses the public no-argument constructor. That constructor also calls inject on the
    // application graph.
    CollectionActivity result = new CollectionActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionActivity object) {
    // Fields are assigned directly, so they must stay package-visible in CollectionActivity for
    // these assignments to compile. Each value is whatever the linked binding's get() returns.
    object._socialShareService = _socialShareService.get();
    object._controllerFactory = _controllerFactory.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._executor = _executor.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    object._viewFactory = _viewFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._referralMetrics = _referralMetrics.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    object._preflightModel = _preflightModel.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._networkUtils = _networkUtils.get();
    object._pushService = _pushService.get();
    object._searchEvents = _searchEvents.get();
    // The superclass's injected fields are filled last, after all of this class's own fields.
    supertype.injectMembers(object);
  }

}
