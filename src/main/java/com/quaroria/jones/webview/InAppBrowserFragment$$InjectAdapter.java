/*
 * Dagger binding that both constructs InAppBrowserFragment and injects its three fields. attach
 * resolves WebViewUtils, ExternalIntentHandler and WebViewClientFactory by key, and
 * getDependencies lists them as member dependencies. get builds a fragment and passes it through
 * injectMembers. All bindings must be attached before get or injectMembers is called.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection of {@link InAppBrowserFragment}. This adapter is created by Dagger at compile-
 * time and is used to inject fields annotated with {@link javax.inject.Inject}. It also provides instances
 * of the type.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements
        MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;
    private Binding<WebViewUtils> _webViewUtils;

    public InAppBrowserFragment$$InjectAdapter() {
        // Having both a provide key and a members key lets the graph request the fragment type
        // itself, not only inject existing instances.
        super("com.quaroria.jones.webview.InAppBrowserFragment", "members/com.quaroria.jones.webview.InAppBrowserFragment",
                false, InAppBrowserFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    // Unfortunately the raw types happen transitively.
    @Override public void attach(Linker linker) {
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.quaroria.jones.web.WebViewUtils",
                InAppBrowserFragment.class, getClass().getClassLoader());
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
                "com.quaroria.jones.utils.ExternalIntentHandler", InAppBrowserFragment.class,
                getClass().getClassLoader());
        _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding(
                "com.quaroria.jones.webview.WebViewClientFactory", InAppBrowserFragment.class,
                getClass().getClassLoader());
    }

    /**
     * Returns the binding's dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members set is filled, since the fragment is built with its no-argument
        // constructor and takes no constructor dependencies.
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_webViewClientFactory);
    }

    /**
     * Returns an instance of the injected type, with its' dependencies injected.
     */
    @Override public InAppBrowserFragment get() {
        // The fragment's own constructor also runs injection through the application graph, so
        // injectMembers assigns the same three fields again here.
        InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @}{@code Inject} annotated fields in the given instance, satisfying its' dependencies.
     */
    @Override public void injectMembers(InAppBrowserFragment object) {
        // Each value comes from the binding resolved in attach; the field names match the
        // fragment's package-private @Inject fields.
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._webViewClientFactory = _webViewClientFactory.get();
    }
}
