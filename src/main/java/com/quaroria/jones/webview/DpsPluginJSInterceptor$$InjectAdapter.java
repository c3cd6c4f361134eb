package com.quaroria.jones.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * IMPORTANT: Generated at compile time. Do not update!
 * 
 * {@link Binding} implementation which creates instances of this class.
 */
public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {

	/**
	 * Constructor.
	 */
	public DpsPluginJSInterceptor$$InjectAdapter() {
		// Passing true marks the binding as a singleton, to match the class annotation.
		super("com.quaroria.jones.webview.DpsPluginJSInterceptor", "members/com.quaroria.jones.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DpsPluginJSInterceptor get() {
		// Neither constructor arguments nor injected fields are needed, so a plain new instance is
		// all it takes.
		DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
		return result;
	}

}
