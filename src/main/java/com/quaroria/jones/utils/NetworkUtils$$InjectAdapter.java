/*
 * Dagger binding that builds NetworkUtils by constructor injection. attach must run first: it asks
 * the linker for the SignalFactory and Application bindings. getDependencies then reports both as
 * get-time dependencies, and get passes their current values into the constructor.
 */
package com.quaroria.jones.utils;

import android.app.Application;

import com.quaroria.jones.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binder for {@code NetworkUtils}.
 * This is always a singleton.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils>
                                               implements Provider<NetworkUtils>
{
    private Binding<SignalFactory> signalFactory;
    private Binding<Application> app;

    public NetworkUtils$$InjectAdapter() {
        // The first key is for provision, the second for members injection, and true marks the
        // binding as a singleton.
        super("com.quaroria.jones.utils.NetworkUtils", "members/com.quaroria.jones.utils.NetworkUtils", 
			  true, NetworkUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Both requests name NetworkUtils as the requiring class, and both fields stay null until
        // this method runs.
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", 
											  NetworkUtils.class, getClass().getClassLoader());
        app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class,
									getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, 
								Set<Binding<?>> injectMembersBindings) {
        getBindings.add(signalFactory);
		getBindings.add(app);
    }

    @Override
    public NetworkUtils get() {
        // Each call resolves both dependencies afresh and constructs a new object.
        NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
        return result;
    }
}
