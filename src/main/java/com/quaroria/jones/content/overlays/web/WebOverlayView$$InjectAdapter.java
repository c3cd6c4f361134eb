/*
 * Dagger members-injection binding for WebOverlayView. attach asks the Linker for two bindings:
 * the lifecycle delegate factory and the DpsAbstractWebView members injector. getDependencies
 * reports both so the graph links them. injectMembers fills this class's field and then hands the
 * object to the superclass binding. attach must run before injectMembers, because both binding
 * fields stay null until it does.
 */
package com.quaroria.jones.content.overlays.web;

import com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory;
import com.quaroria.jones.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Custom binding to inject inherited dependencies from superclass.
 */
public final class WebOverlayView$$InjectAdapter
        extends Binding<WebOverlayView>
        implements MembersInjector<WebOverlayView>
{
    private Binding<DpsAbstractWebView> supertype;
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;

    public WebOverlayView$$InjectAdapter()
    {
        // A null provide key makes this binding inject members only, so it cannot construct a
        // WebOverlayView; the false argument marks it as not a singleton.
        super(null, "members/com.quaroria.jones.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
        // The "members/" key asks for the superclass's field injector rather than for a provider
        // of DpsAbstractWebView instances.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.quaroria.jones.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(WebOverlayView object)
    {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // Superclass fields are injected after this class's own field, through the binding
        // requested in attach.
        supertype.injectMembers(object);
    }
}
