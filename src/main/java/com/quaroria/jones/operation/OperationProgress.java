/*
 * Read-only view of progress as current and maximum counts plus a percentage.
 */
package com.quaroria.jones.operation;

public interface OperationProgress {
    public long getMaxProgress();

    public long getCurrentProgress();

    public double getProgressPercent();
}
