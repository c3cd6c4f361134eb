/*
 * Dagger binding that builds DpsCordovaWebViewFactory for the object graph. The linker first calls
 * attach to resolve the two dependency bindings. getDependencies then reports them to the graph.
 * Only after that can get run: it passes the executor to the constructor and then has
 * injectMembers fill the _extensibilityUtils field.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.utils.ExtensibilityUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * IMPORTANT: Generated at compile time. Do not update!
 * 
 * {@link Binding} implementation which creates and injects instances of this class.
 */
public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory>
		implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {

	private Binding<ExtensibilityUtils> extensibilityUtilsBinding;
	private Binding<BackgroundExecutor> executorBinding;

	/**
	 * Constructor.
	 */
	public DpsCordovaWebViewFactory$$InjectAdapter() {
		// The arguments are the provide key, the members-injection key, the singleton flag (true
		// here, to match the class's @Singleton) and the class that requires the binding.
		super("com.quaroria.jones.webview.DpsCordovaWebViewFactory", "members/com.quaroria.jones.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		// Both bindings stay null until attach runs, so get and injectMembers would fail with a
		// NullPointerException if called earlier.
		executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
		extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("com.quaroria.jones.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The executor goes in the get set because the constructor consumes it; the utilities go
		// in the members set because they are assigned to a field afterwards.
		getBindings.add(executorBinding);
		injectMembersBindings.add(extensibilityUtilsBinding);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DpsCordovaWebViewFactory get() {
		DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(DpsCordovaWebViewFactory object) {
		object._extensibilityUtils = extensibilityUtilsBinding.get();
	}

}
