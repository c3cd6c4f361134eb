/*
 * Creates and fills ViewControllerFactory instances for a Dagger object graph. Each @Inject field
 * of the factory gets one binding here. The linker first calls attach, which looks up each binding
 * by the fully qualified name of its type. getDependencies then reports those bindings so the
 * graph can link and check them. get builds a new factory and hands it to injectMembers, which
 * copies each dependency into the field of the same name. attach must run before get or
 * injectMembers, because every binding field is null until then.
 */
package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.BannerEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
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
 * Dagger binding that injects the members of {@link ViewControllerFactory}.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {

    /**
     * Each field holds the binding for the ViewControllerFactory field of the same name and type,
     * and stays null until attach runs.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ViewFactory> _viewFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ArticleEvents> _articleEvents;
    private Binding<BannerEvents> _bannerEvents;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<EntitlementService> _entitlementService;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<OperationFactory> _operationFactory;
    private Binding<PreferencesService> _preferencesService;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SearchEvents> _searchEvents;
    private Binding<PinManager> _pinManager;

    public ViewControllerFactory$$InjectAdapter() {
        // The first key identifies the provided type and the "members/" key identifies its members
        // injection. The true flag marks the binding as a singleton, matching the @Singleton
        // annotation on ViewControllerFactory, so the graph reuses one instance.
        super("com.quaroria.jones.collectionview.controller.ViewControllerFactory", "members/com.quaroria.jones.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
    }

    /**
     * The linker calls this once, before any instance is provided. After it returns, every binding
     * field is set.
     */
    @Override
    public void attach(Linker linker) {
        // Lookups are keyed by type-name strings, so moving or renaming a dependency class means
        // updating its string here. Otherwise linking fails for that key.
        // ViewControllerFactory.class is named as the requester so a failed lookup is reported
        // against the factory.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", ViewControllerFactory.class, getClass().getClassLoader());
        // ArticleViewUtils sits in this package, so its key uses the same package prefix as the
        // factory.
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.quaroria.jones.collectionview.controller.ArticleViewUtils", ViewControllerFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", ViewControllerFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", ViewControllerFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", ViewControllerFactory.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", ViewControllerFactory.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.quaroria.jones.utils.factories.ViewFactory", ViewControllerFactory.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", ViewControllerFactory.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents", ViewControllerFactory.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.quaroria.jones.analytics.ArticleEvents", ViewControllerFactory.class, getClass().getClassLoader());
        _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.quaroria.jones.analytics.BannerEvents", ViewControllerFactory.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.quaroria.jones.analytics.metrics.ReferralMetrics", ViewControllerFactory.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", ViewControllerFactory.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.quaroria.jones.auth.AuthenticationModel", ViewControllerFactory.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", ViewControllerFactory.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", ViewControllerFactory.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.quaroria.jones.operation.purge.PurgeManager", ViewControllerFactory.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.quaroria.jones.analytics.SearchEvents", ViewControllerFactory.class, getClass().getClassLoader());
        // A new @Inject field on ViewControllerFactory needs four matching entries in this class:
        // a binding field, a request here, an entry in getDependencies and an assignment in
        // injectMembers. Missing any of them leaves that field unset or unchecked.
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinManager", ViewControllerFactory.class, getClass().getClassLoader());
    }

    /**
     * getBindings stays empty because the factory's constructor takes no arguments. Every
     * dependency arrives through a field, so each one is listed as a members-injection dependency
     * instead.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_articleEvents);
        injectMembersBindings.add(_bannerEvents);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_pinManager);
    }

    /**
     * Because of the singleton flag, the graph wraps this provider so the construction below runs
     * once per graph and later requests get the same factory.
     */
    @Override
    public ViewControllerFactory get() {
        // The no-argument constructor leaves every field null. The instance must go through
        // injectMembers before any create method is called, since those methods pass the fields
        // straight into new controllers.
        ViewControllerFactory result = new ViewControllerFactory();
        injectMembers(result);
        return result;
    }

    /**
     * The graph can also call this through MembersInjector on a factory built elsewhere, so it
     * only assigns fields and never creates the object.
     */
    @Override
    public void injectMembers(ViewControllerFactory object) {
        // Direct field writes work only because the factory's fields are package-private and this
        // class is in the same package. Making them private would break these lines. Each
        // assignment is independent, so their order does not matter.
        object._signalFactory =  _signalFactory.get();
        object._articleViewUtils =  _articleViewUtils.get();
        object._settingsService =  _settingsService.get();
        object._threadUtils =  _threadUtils.get();
        object._executor =  _executor.get();
        object._deviceUtils =  _deviceUtils.get();
        object._viewFactory =  _viewFactory.get();
        object._networkUtils =  _networkUtils.get();
        object._collectionEvents =  _collectionEvents.get();
        object._articleEvents =  _articleEvents.get();
        object._bannerEvents =  _bannerEvents.get();
        object._referralMetrics =  _referralMetrics.get();
        object._entitlementService =  _entitlementService.get();
        object._authenticationModel =  _authenticationModel.get();
        object._operationFactory =  _operationFactory.get();
        object._preferencesService =  _preferencesService.get();
        object._purgeManager =  _purgeManager.get();
        object._searchEvents =  _searchEvents.get();
        // PinManager is the last field filled in. Like every earlier binding, it must have been
        // attached, or this call fails on a null binding.
        object._pinManager =  _pinManager.get();
    }
}
