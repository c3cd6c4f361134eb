/*
 * Wraps a Runnable so each run is bracketed by a DpsTimeTracker start/end pair, which logs
 * main-thread runs that take 17 ms or more while performance logging is enabled.
 */
package com.quaroria.jones.utils.performance;

/**
 * {@link Runnable} decorator that traces execution time
 */
public class DpsRunnable implements Runnable {
    private final Runnable _runnable;
    private final DpsTimeTracker _timeTracker;
    private final int EXECUTION_THRESHOLD = 17;

    public DpsRunnable(Runnable runnable) {
        _runnable = runnable;
        _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true,
                EXECUTION_THRESHOLD);
    }

    @Override
    public void run() {
        _timeTracker.start();
        _runnable.run();
        _timeTracker.end();
    }
}
