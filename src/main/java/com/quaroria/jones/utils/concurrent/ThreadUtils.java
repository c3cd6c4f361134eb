/*
 * Runs work on the Android main thread through one shared Handler and builds named thread
 * factories for executors. When the PERFORMANCE log category is enabled, each runnable is wrapped
 * in a DpsRunnable before posting, and the wrapper is recorded in a weak map keyed by the caller's
 * runnable. Later removal looks the wrapper up there, because the Handler only matches the object
 * that was actually posted. runOnUiThread, postOnUiThread and removeUiThreadRunnable share that
 * map and lock on it for every access.
 */
package com.quaroria.jones.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

    /**
     * Weak keys let an entry go once the caller no longer holds its runnable; WeakHashMap is not
     * synchronized, so every access holds its lock.
     */
    private final static WeakHashMap<Runnable, DpsRunnable> _runnableMap
            = new WeakHashMap<>();

    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
        // No-op
    }

    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {

            // Each factory numbers its own threads, giving names such as
            // "NetworkExecutor-Thread-0", then "-1".
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                final Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setName(name + "-Thread-" + count++);
                return thread;
            }
        };
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runOnUiThread(Runnable runnable) {
        Runnable actualRunnable = runnable;
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable) actualRunnable);
            }
        }

        // On the main thread the runnable runs at once, before this call returns; from any other
        // thread it is queued.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            actualRunnable.run();
        } else {
            _uiHandler.post(actualRunnable);
        }
    }

    public void postOnUiThread(Runnable runnable, long delay, boolean clear) {
        Runnable actualRunnable = runnable;
        if (clear) {
            if (DpsLogCategory.PERFORMANCE.isEnabled()) {
                synchronized (_runnableMap) {
                    // Looks up the wrapper posted earlier, since removeCallbacks matches by
                    // identity and would not find the caller's own runnable.
                    actualRunnable = _runnableMap.get(runnable);
                    if (actualRunnable != null) {
                        _runnableMap.remove(runnable);
                    }
                }
            }
            _uiHandler.removeCallbacks(actualRunnable);
        }

        // The new wrapper replaces any earlier map entry, so the map always points at the most
        // recently posted wrapper.
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable) actualRunnable);
            }
        }

        // A delay of zero or less posts with no delay.
        if (delay > 0) {
            _uiHandler.postDelayed(actualRunnable, delay);
        } else {
            _uiHandler.post(actualRunnable);
        }
    }

    public void post(View view, Runnable runnable) {
        view.post(runnable);
    }

    public void removeUiThreadRunnable(Runnable runnable) {
        Runnable actualRunnable = runnable;
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = _runnableMap.get(runnable);
                if (actualRunnable != null) {
                    _runnableMap.remove(runnable);
                }
            }
        }

        // With tracking on and no wrapper recorded, nothing is removed.
        if (actualRunnable != null) {
            _uiHandler.removeCallbacks(actualRunnable);
        }
    }

}
