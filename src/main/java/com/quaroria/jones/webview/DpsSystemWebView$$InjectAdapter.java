/*
 * Provides members injection for DpsSystemWebView through the Dagger 1 runtime. attach asks the
 * linker for one binding per injected dependency, plus the members binding of SystemWebView.
 * getDependencies reports those bindings so the graph can resolve them. injectMembers then copies
 * each binding's value into the matching protected field. attach must run before injectMembers,
 * because every binding field stays null until then.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView> implements MembersInjector<DpsSystemWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<DpsGestureDetector> _centralGestureDetector;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<SystemWebView> supertype;

  /**
   * The null provide key means this adapter only fills in an existing instance and never
   * constructs one. The false marks the binding as not a singleton.
   */
  public DpsSystemWebView$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.webview.DpsSystemWebView", false, DpsSystemWebView.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", DpsSystemWebView.class, getClass().getClassLoader());
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.quaroria.jones.collectionview.gesture.DpsGestureDetector", DpsSystemWebView.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", DpsSystemWebView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", DpsSystemWebView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", DpsSystemWebView.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.quaroria.jones.web.WebViewUtils", DpsSystemWebView.class, getClass().getClassLoader());
    // The superclass is requested by its members key with injections not required, so
    // SystemWebView does not need to declare any @Inject members for linking to succeed.
    supertype = (Binding<SystemWebView>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebView", DpsSystemWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into the get set, because no constructor is
    // injected.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebView object) {
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._webViewUtils = _webViewUtils.get();
    // Superclass members are injected after this class's own fields, each from its own binding.
    supertype.injectMembers(object);
  }

}
