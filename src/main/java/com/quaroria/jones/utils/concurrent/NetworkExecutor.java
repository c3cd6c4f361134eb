package com.quaroria.jones.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bound as a singleton in the dependency injection
 * <p/>
 * Executor for network work. Runs up to 5 threads at once, which time out when idle; further tasks are queued.
 */
@Singleton
public class NetworkExecutor implements Executor {

    private ThreadPoolExecutor _instance;

    @Inject
    public NetworkExecutor() {
        // Core equals max at 5 with an unbounded queue, so extra tasks wait instead of spawning
        // more threads.
        _instance = new ThreadPoolExecutor(5, 5, 1L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                ThreadUtils.getNamedThreadFactory("NetworkExecutor"));
        // This lets idle threads die after 1 second, so the pool can drop to zero threads.
        _instance.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
