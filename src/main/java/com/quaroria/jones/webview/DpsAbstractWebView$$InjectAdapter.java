/*
 * Dagger members-injection binding for DpsAbstractWebView. attach() asks the Linker for bindings
 * of five dependency types by their fully qualified keys. getDependencies() reports those bindings
 * so the graph can link them, and injectMembers() copies each binding's get() result into the
 * matching protected field. attach() must run before the other two methods, because the binding
 * fields start out null.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DpsAbstractWebView>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the members of DpsAbstractWebView
 * <li>Keep track of dependencies so we can link to the ObjectGraph
 * <li>Being a well-behaved {@code Binding}, indicating its type and name
 * </ul>
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView>
        implements MembersInjector<DpsAbstractWebView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;

    public DpsAbstractWebView$$InjectAdapter() {
        // A null provide key together with the members key means this binding only injects members
        // and never constructs instances, and false marks it as not a singleton.
        super(null, "members/com.quaroria.jones.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request passes DpsAbstractWebView.class as the class that requires the dependency,
        // and this adapter's class loader to load the key's class.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.quaroria.jones.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.quaroria.jones.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class,
                getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils",
                DpsAbstractWebView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.concurrent.ThreadUtils", DpsAbstractWebView.class,
                getClass().getClassLoader());
        _dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding(
                "com.quaroria.jones.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go into the members-injection set and none into the get set, because
        // this binding has no constructor dependencies.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_dpsCordovaWebViewFactory);
    }

    @Override
    public void injectMembers(DpsAbstractWebView object) {
        // The field names must match those declared in DpsAbstractWebView and must stay accessible
        // from this package. Whether get() returns a shared or a new instance depends on each
        // dependency's own binding.
        object._signalFactory = _signalFactory.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
    }
}
