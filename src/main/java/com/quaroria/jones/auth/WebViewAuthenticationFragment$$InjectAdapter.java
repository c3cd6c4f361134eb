/*
 * Lets Dagger's linker create and fill a WebViewAuthenticationFragment. attach must run first and
 * looks up one binding for each of the six injected fields, keyed by the dependency's fully
 * qualified type name. getDependencies then reports those bindings to the linker. get builds a
 * fragment with the no-argument constructor and passes it to injectMembers, which copies each
 * binding's current value into the matching package-visible field.
 */
package com.quaroria.jones.auth;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<WebViewAuthenticationFragment>} implementation which satisfies
 * Dagger's requirements for injecting {@code WebViewAuthenticationFragment}.
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment>
        implements MembersInjector<WebViewAuthenticationFragment>, Provider<WebViewAuthenticationFragment>
{
    /**
     * Each field holds the linker's binding for one injected field of the fragment; they stay null
     * until attach runs, so get and injectMembers depend on attach having been called first.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils;

    public WebViewAuthenticationFragment$$InjectAdapter()
    {
        // The first key is the provide key (the plain class name) and the second the
        // members-injection key with the "members/" prefix; false marks the binding as not a
        // singleton, and the class is recorded as what requires it.
        super("com.quaroria.jones.auth.WebViewAuthenticationFragment",
                "members/com.quaroria.jones.auth.WebViewAuthenticationFragment",
                false,
                WebViewAuthenticationFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Every request passes the fragment class as the requester and loads through this
        // adapter's class loader; the casts are unchecked because requestBinding returns a
        // wildcard-typed binding.
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "com.quaroria.jones.entitlement.EntitlementService",
                WebViewAuthenticationFragment.class,
                getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.DeviceUtils",
                WebViewAuthenticationFragment.class,
                getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding(
                "com.quaroria.jones.analytics.AnalyticsTracker",
                WebViewAuthenticationFragment.class,
                getClass().getClassLoader());
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding(
                "com.quaroria.jones.web.WebViewUtils",
                WebViewAuthenticationFragment.class,
                getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.quaroria.jones.utils.concurrent.BackgroundExecutor",
                WebViewAuthenticationFragment.class,
                getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.HttpUtils",
                WebViewAuthenticationFragment.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All six bindings go into the members-injection set and none into getBindings, since the
        // fragment is built with a no-argument constructor and gets its dependencies only through
        // fields.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_httpUtils);
    }

    @Override
    public WebViewAuthenticationFragment get()
    {
        // Construction comes first and field assignment second, so the returned fragment has all
        // six fields set from these bindings.
        WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(WebViewAuthenticationFragment object)
    {
        // Each get() asks its binding for an instance at call time; whether that instance is
        // shared or new depends on how that binding is scoped.
        object._entitlementService = _entitlementService.get();
        object._deviceUtils = _deviceUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._webViewUtils = _webViewUtils.get();
        object._executor = _executor.get();
        object._httpUtils = _httpUtils.get();
    }

}
