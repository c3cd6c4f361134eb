/*
 * Wires dependencies into an existing HtmlAssetView through Dagger's binding system. It only
 * injects members and cannot construct the view, since its provide key is null. attach asks the
 * linker for each binding, and getDependencies reports those bindings so the graph can be
 * validated. injectMembers then fills the view's two fields and passes the same object to the
 * DpsAbstractWebView members binding for the inherited fields. attach must run before
 * injectMembers, or the bindings are still null.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.quaroria.jones.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._threadUtils = _threadUtils.get();
    // Delegating after this class's own fields are set lets the parent's injected fields be filled
    // on the same instance.
    supertype.injectMembers(object);
  }
}
