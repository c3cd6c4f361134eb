/*
 * Measures elapsed uptime between start() and end() and logs a verbose PERFORMANCE message when
 * the duration reaches the threshold. Calls must be paired in that order on one instance, because
 * both use the shared _startTime field.
 */
package com.quaroria.jones.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

/**
 * Class to track execution / blocking time of hot spots
 */
public class DpsTimeTracker {
    private final String _description;
    private final boolean _uiThreadOnly;
    private final int _durThreshold;
    private long _startTime = 0;

    public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold) {
        _description = description;
        _uiThreadOnly = uiThreadOnly;
        _durThreshold = durThreshold;
    }

    public void start() {
        if (!DpsLogCategory.PERFORMANCE.isEnabled()) {
            return;
        }

        // uptimeMillis does not advance while the device is in deep sleep, so the measured
        // duration counts only time the device was awake.
        _startTime = SystemClock.uptimeMillis();
    }

    public void end() {
        if (!DpsLogCategory.PERFORMANCE.isEnabled()) {
            return;
        }

        boolean logIt = true;
        if (_uiThreadOnly) {
            // With _uiThreadOnly set, calls from any thread whose looper is not the main looper,
            // including threads with no looper, are not logged.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                logIt = false;
            }
        }

        if (logIt) {
            long dur = SystemClock.uptimeMillis() - _startTime;
            // The comparison is inclusive: with a threshold of 17, a 17 ms run is logged and a 16
            // ms run is not.
            if (dur >= _durThreshold) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
            }
        }
    }
}
