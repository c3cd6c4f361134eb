/*
 * Sums several child operations' progress into one current total and one max total.
 * updateOperationProgress remembers each child's last values and adds only the change since that
 * child's last report, so repeated reports are not counted twice. All access is synchronized on
 * the instance.
 */
package com.quaroria.jones.operation;

import java.util.HashMap;
import java.util.Map;

public class OperationBucketProgress implements OperationProgress {
    private final Map<Operation, Long> _currentProgressMap = new HashMap<Operation, Long>();
    private final Map<Operation, Long> _maxProgressMap = new HashMap<Operation, Long>();
    private int _currentProgress = 0;
    private int _maxProgress = 0;

    @Override
    synchronized public long getCurrentProgress() {
        return _currentProgress;
    }

    @Override
    synchronized public long getMaxProgress() {
        return _maxProgress;
    }

    synchronized public void updateOperationProgress(final Operation<OperationProgress> operation) {
        Long previous = _currentProgressMap.get(operation);
        final OperationProgress progress = operation.getProgress();
        // A child with no progress object yet counts as 0.
        Long current = progress == null ? 0 : progress.getCurrentProgress();
        _currentProgressMap.put(operation, current);
        // For example, a child reporting 30 and then 50 adds 30 and then 20, so it adds 50 to the
        // total.
        final long diff = current - (previous == null ? 0 : previous.longValue());
        _currentProgress += diff;
        previous = _maxProgressMap.get(operation);
        current = progress == null ? 0 : progress.getMaxProgress();
        _maxProgressMap.put(operation, current);
        final long diffMax = current - (previous == null ? 0 : previous.longValue());
        _maxProgress += diffMax;
    }

    @Override
    synchronized public double getProgressPercent() {
        // Returns a fraction, not a percentage: 50 of 200 gives 0.25; a current of zero returns 0
        // without dividing.
        return _currentProgress == 0 ? 0 : ((double) _currentProgress / _maxProgress);
    }
}
