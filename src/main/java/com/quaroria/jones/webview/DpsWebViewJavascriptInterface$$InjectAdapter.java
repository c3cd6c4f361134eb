/*
 * Dagger binding that fills the two injected fields of DpsWebViewJavascriptInterface. attach must
 * run first, because it resolves the ExternalIntentHandler and ThreadUtils bindings by key.
 * getDependencies then reports both to the graph, and injectMembers copies their current values
 * into the target object. Until attach has run, both binding fields are null, so injectMembers
 * would throw a NullPointerException.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a MembersInjector for {@link DpsWebViewJavascriptInterface}. This adapter is created by
 * Dagger at compile-time and is used to inject dependencies into that type.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface>
        implements MembersInjector<DpsWebViewJavascriptInterface> {
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * The null provide key makes this binding only inject members of an existing instance; it
     * never constructs the interface object itself.
     */
    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        super(null, "members/com.quaroria.jones.webview.DpsWebViewJavascriptInterface", false,
                DpsWebViewJavascriptInterface.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    // Unfortunately the raw types happen transitively.
    @Override public void attach(Linker linker) {
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
                "com.quaroria.jones.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class,
                getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils",
                DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
    }

    /**
     * Returns the binding's dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go into the members-injection set, not getBindings, because they satisfy
        // field injection rather than constructor parameters.
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_threadUtils);
    }

    /**
     * Injects any {@literal @}{@code Inject} annotated fields in the given instance, satisfying its' dependencies.
     */
    @Override public void injectMembers(DpsWebViewJavascriptInterface object) {
        // Values come from the bindings resolved in attach; the field names match the
        // package-private @Inject fields of the target.
        object._externalIntentHandler = _externalIntentHandler.get();
        object._threadUtils = _threadUtils.get();
    }
}
