/*
 * Progress counter with a fixed maximum and a current value that can be updated; the current value
 * is volatile, so readers on other threads see the latest write.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress {
    private final long _maxProgress;
    private volatile long _currentProgress;

    public PinOperationProgress(long maxProgress) {
        _maxProgress = maxProgress;
    }

    @Override
    public long getMaxProgress() {
        return _maxProgress;
    }

    @Override
    public long getCurrentProgress() {
        return _currentProgress;
    }

    @Override
    public double getProgressPercent() {
        // Returns a fraction, not a percentage: 25 of 100 gives 0.25. A maximum of zero yields NaN
        // when current is 0 and Infinity otherwise.
        return (double)_currentProgress / (double)_maxProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        _currentProgress = currentProgress;
    }
}
