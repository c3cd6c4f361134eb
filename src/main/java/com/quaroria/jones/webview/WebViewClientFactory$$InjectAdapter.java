/*
 * Dagger provider binding that builds WebViewClientFactory with its no-argument constructor. The
 * true flag marks it as a singleton, matching the class annotation.
 */
package com.quaroria.jones.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
  public WebViewClientFactory$$InjectAdapter() {
    super("com.quaroria.jones.webview.WebViewClientFactory", "members/com.quaroria.jones.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    // The class has no injected fields, so construction alone completes the object.
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }
}
