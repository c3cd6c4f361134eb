package com.quaroria.jones.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<BackgroundExecutor>} implementation which honors the @Inject annotation on a no-arguments
 * constructor.
 * <p/>
 * <p>Note: This factory does not inject members on the returned instance. You must create a {@code
 * MembersInjectorBinding<BackgroundExecutor} and inject using that if required.
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor>
        implements Provider<BackgroundExecutor> {

    public BackgroundExecutor$$InjectAdapter() {
        // The true flag binds this as a singleton, so every injection point shares one pool.
        super("com.quaroria.jones.utils.concurrent.BackgroundExecutor",
                "members/com.quaroria.jones.utils.concurrent.BackgroundExecutor", true,
                BackgroundExecutor.class);
    }

    @Override
    public BackgroundExecutor get() {
        BackgroundExecutor backgroundExecutor = new BackgroundExecutor();
        return backgroundExecutor;
    }

}
