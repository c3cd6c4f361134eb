/*
 * Dagger binding for NotificationHelper. It has no injected dependencies, so it overrides neither
 * attach nor getDependencies, and get just calls the no-argument constructor.
 */
package com.quaroria.jones.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binder for {@code NotificationHelper}.
 * This is always a singleton.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper>
													 implements Provider<NotificationHelper>
{
    public NotificationHelper$$InjectAdapter() {
        // true flags this binding as a singleton.
        super("com.quaroria.jones.utils.NotificationHelper", "members/com.quaroria.jones.utils.NotificationHelper",
			  true, NotificationHelper.class);
    }

    @Override
    public NotificationHelper get() {
        NotificationHelper result = new NotificationHelper();
        return result;
    }
}
