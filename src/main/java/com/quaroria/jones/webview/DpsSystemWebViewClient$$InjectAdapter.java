/*
 * Injects the dependencies of a DpsSystemWebViewClient through the Dagger object graph. attach
 * resolves one binding for each injected field, plus one for the SystemWebViewClient superclass.
 * getDependencies reports those bindings so the graph can link them. injectMembers then fills the
 * client's fields and passes the same object to the superclass binding. attach must run before the
 * other two methods, because every binding field is null until then.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.ExtensibilityUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.SharedResourceUtils;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * Binding fields stay null until attach assigns them. The superclass binding is kept apart from
 * the other six.
 */
public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient> implements MembersInjector<DpsSystemWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SystemWebViewClient> supertype;

  public DpsSystemWebViewClient$$InjectAdapter() {
    // Registers under the members key only, with no provide key and no singleton scope. It can
    // therefore inject an existing instance but does not create one.
    super(null, "members/com.quaroria.jones.webview.DpsSystemWebViewClient", false, com.quaroria.jones.webview.DpsSystemWebViewClient.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", com.quaroria.jones.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.quaroria.jones.utils.SharedResourceUtils", com.quaroria.jones.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>)linker.requestBinding("com.quaroria.jones.webview.DpsPluginJSInterceptor", com.quaroria.jones.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>)linker.requestBinding("com.quaroria.jones.utils.ExtensibilityUtils", com.quaroria.jones.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", com.quaroria.jones.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", com.quaroria.jones.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    // Requested by its members key, so it injects the fields declared on SystemWebViewClient
    // rather than providing an instance of it.
    supertype = (Binding<SystemWebViewClient>)linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", com.quaroria.jones.webview.DpsSystemWebViewClient.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings are listed as members-injection dependencies, because each one is used
    // only to fill fields of an existing object.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_dpsPluginJSInterceptor);
    injectMembersBindings.add(_extensibilityUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebViewClient object) {
    // Each get() returns the instance the linked binding supplies for that type.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    // The superclass fields are injected after the subclass fields, on the same object.
    supertype.injectMembers(object);
  }

}
