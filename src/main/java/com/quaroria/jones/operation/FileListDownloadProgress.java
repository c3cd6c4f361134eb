/*
 * Tracks a download as a count against a total fixed at construction; the count is set from within
 * the package and may be read from other threads.
 */
package com.quaroria.jones.operation;

/**
 * Progress of a file list download: bytes downloaded out of the total size of the files.
 */
public class FileListDownloadProgress implements OperationProgress {
    private final long _maxProgress;
    private volatile long _currentProgress = 0;

    public FileListDownloadProgress(int maxProgress) {
        _maxProgress = maxProgress;
    }

    void setCurrentProgress(long currentProgress) {
        _currentProgress = currentProgress;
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
        // A fraction, not a percentage: 50 of 200 gives 0.25, and a zero total gives 0 instead of
        // dividing by zero.
        return _maxProgress == 0 ? 0 : ((double) _currentProgress / _maxProgress);
    }
}
