/*
 * Dagger binding that injects NetworkUtils and SharedResourceUtils into an existing
 * InAppBrowserClient. attach resolves both bindings by key and getDependencies reports them as
 * member dependencies. injectMembers then copies their values into the client's package-private
 * fields, which only works after attach has run.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a MembersInjector for {@link InAppBrowserClient}. This adapter is created by Dagger at
 * compile-time and is used to inject dependencies into that type.
 */
public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements
        MembersInjector<InAppBrowserClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public InAppBrowserClient$$InjectAdapter() {
        // With no provide key, this binding cannot create clients; it only fills fields of
        // instances built elsewhere.
        super(null, "members/com.quaroria.jones.webview.InAppBrowserClient", false, InAppBrowserClient.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    // Unfortunately the raw types happen transitively.
    @Override public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils",
                InAppBrowserClient.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.SharedResourceUtils", InAppBrowserClient.class, getClass().getClassLoader());
    }

    /**
     * Returns the binding's dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are field dependencies, so they go into the members-injection set and getBindings
        // stays empty.
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    /**
     * Injects any {@literal @}{@code Inject} annotated fields in the given instance, satisfying its' dependencies.
     */
    @Override public void injectMembers(InAppBrowserClient object) {
        // Reads from the bindings set in attach; both fields stay null on the client until this
        // runs.
        object._networkUtils = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
