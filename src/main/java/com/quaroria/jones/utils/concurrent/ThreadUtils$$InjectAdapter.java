package com.quaroria.jones.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ThreadUtils>} implementation which honors the @Inject annotation on a no-arguments
 * constructor.
 * <p/>
 * <p>Note: This factory does not inject members on the returned instance. You must create a {@code
 * MembersInjectorBinding<ThreadUtils} and inject using that if required.
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils>
        implements Provider<ThreadUtils> {

    public ThreadUtils$$InjectAdapter() {
        // The true flag makes ThreadUtils a singleton binding, so a single instance is shared
        // across injection points.
        super("com.quaroria.jones.utils.concurrent.ThreadUtils",
                "members/com.quaroria.jones.utils.concurrent.ThreadUtils", true,
                ThreadUtils.class);
    }

    @Override
    public ThreadUtils get() {
        ThreadUtils threadUtils = new ThreadUtils();
        return threadUtils;
    }

}
