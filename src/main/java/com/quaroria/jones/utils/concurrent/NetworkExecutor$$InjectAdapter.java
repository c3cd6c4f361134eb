package com.quaroria.jones.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<NetworkExecutor>} implementation which honors the @Inject annotation on a no-arguments
 * constructor.
 * <p/>
 * <p>Note: This factory does not inject members on the returned instance. You must create a {@code
 * MembersInjectorBinding<NetworkExecutor} and inject using that if required.
 */
public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor>
        implements Provider<NetworkExecutor> {

    public NetworkExecutor$$InjectAdapter() {
        // The true flag binds this as a singleton, so all network work shares the 5-thread limit.
        super("com.quaroria.jones.utils.concurrent.NetworkExecutor",
                "members/com.quaroria.jones.utils.concurrent.NetworkExecutor", true,
                NetworkExecutor.class);
    }

    @Override
    public NetworkExecutor get() {
        NetworkExecutor networkExecutor = new NetworkExecutor();
        return networkExecutor;
    }

}
