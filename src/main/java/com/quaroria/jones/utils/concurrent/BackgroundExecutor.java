package com.quaroria.jones.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bound as a singleton in the dependency injection
 * <p/>
 * General purpose multi-threaded executor backed by a cached thread pool.
 */
@Singleton
public class BackgroundExecutor implements Executor {

    private Executor _instance;

    @Inject
    public BackgroundExecutor() {
        // A cached pool grows without bound and reuses idle threads, so callers must not rely on
        // this to limit concurrency.
        _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
