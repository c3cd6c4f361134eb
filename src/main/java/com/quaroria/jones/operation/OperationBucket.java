/*
 * Runs a batch of child operations as one parent operation. doWork asks the subclass for items,
 * submits a child for each item that needs one, then blocks on a latch with one count per pending
 * child. _removedHandler drops each finished child from _pendingOperations and counts the latch
 * down; a failed child fails the bucket and cancels the rest. Child state changes go to keyed
 * listeners, child progress is summed into an OperationBucketProgress, and pause, resume and
 * cancel are passed on to pending children.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * Use for Operations for which you want an entire list of items to be
 * performed. This might be Fetching a group of items, or saving a list of
 * items.
 */
public abstract class OperationBucket extends Operation<OperationProgress> {
    /**
     * Children not yet seen in a terminal state; guarded by synchronized(this), and copied under
     * that lock before children are cancelled or paused outside it.
     */
    private final ArrayList<Operation> _pendingOperations = new ArrayList<Operation>();
    /**
     * Volatile because doWork awaits it outside the monitor while handlers on other threads count
     * it down; null until doWork has children to wait for.
     */
    private volatile CountDownLatch _pendingOperationLatch = null;
    /**
     * Keys are chosen by callers; because this is a WeakHashMap, a listener also drops out once
     * its key is no longer strongly reachable.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

    public OperationBucket() {
        super(false);
        // Both flags are set so the base pause and cancel accept the bucket.
        _isPausable = true;
        _isCancelable = true;
    }

    /*
     * This handler forwards the state changes of child operations to the registered listeners.
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            // The state is read once, so every listener sees the same value for this dispatch.
            final OperationState operationState = operation.getState();
            synchronized (_listeners) {
                for (final OperationChildItemListener listener : _listeners.values()) {
                    listener.onOperationChildItemStateChange(operation, operationState);
                }
            }
        }

    };

    private final Signal.Handler<Operation<OperationProgress>> _removedHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            // Only terminal states release a child; PAUSED, ACTIVE and INITIALIZED leave it
            // pending, so the latch keeps waiting.
            switch (operation.getState()) {
                case COMPLETED:
                case CANCELLED:
                    synchronized (OperationBucket.this) {
                        // remove returns false once the child has left the list. When both
                        // doWork's direct call and the signal see the same finished child, the
                        // latch is counted down only once for it.
                        final boolean wasPending = _pendingOperations.remove(operation);
                        operation.getRemovedSignal().remove(this);
                        if (wasPending) {
                            _pendingOperationLatch.countDown();
                        }
                    }
                    break;
                case FAILED: {
                    // The bucket takes FAILED with the child's throwable before the siblings are
                    // cancelled.
                    setState(OperationState.FAILED, operation.getThrowable());
                    ArrayList<Operation> pendingOperationCopy;
                    synchronized (OperationBucket.this) {
                        final boolean wasPending = _pendingOperations.remove(operation);
                        operation.getRemovedSignal().remove(this);
                        if (wasPending) {
                            _pendingOperationLatch.countDown();
                        }
                        // The siblings are cancelled from a copy, so the loop does not depend on
                        // removals this handler makes as cancelled children finish.
                        pendingOperationCopy = (ArrayList<Operation>) _pendingOperations.clone();
                    }
                    for (final Operation pendingOperation : pendingOperationCopy) {
                        pendingOperation.cancel();
                    }
                }
                    break;
                case PAUSED:
                    break;
                case ACTIVE:
                    break;
                case INITIALIZED:
                    break;
            }
        }

    };

    /**
     * Called once per run from doWork, after the first interruption check.
     */
    protected abstract OperationBucketItem[] getItems();

    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {

        @Override
        public void onTaskProgressChanged(final Operation<OperationProgress> operation, final File file, final long bytesDownloaded) {
            // If _progress is null, a new aggregate is made; updateProgress stores it as
            // _progress, so later callbacks add to the same totals.
            OperationBucketProgress bucketProgress = (OperationBucketProgress) _progress;
            if (bucketProgress == null) {
                bucketProgress = new OperationBucketProgress();
            }
            // The file and byte count are not used; the aggregate reads the child's own
            // getProgress.
            bucketProgress.updateOperationProgress(operation);
            updateProgress(bucketProgress);
        }
    };

    /**
     * Stored as the bucket's progress before any child is submitted.
     */
    protected abstract FileListDownloadProgress getInitialDownloadProgress();

    /**
     * Called when a child's failure set FAILED, and also when doWork throws, including on
     * cancellation.
     */
    protected abstract void onOperationFailure();

    @SuppressWarnings("boxing")
    @Override
    public void doWork() throws Throwable {
        try {
            // A cancel made before the run began stops work before any items are fetched.
            checkForInterruption();
            final OperationBucketItem[] items = getItems();
            updateProgress(getInitialDownloadProgress());

            // Submit the operations for the items that need them, keeping a
            // collection of them.
            final ArrayList<Operation> newOperations = new ArrayList<Operation>();
            for (final OperationBucketItem item : items) {
                if (item.needsToPerformOperation()) {
                    final Operation newOperation = item.submitOperation(_progressListener);
                    newOperations.add(newOperation);
                }
            }
            // If nothing needs to be done...
            if (newOperations.isEmpty()) {
                // Returning here skips the switch at the end, so onOperationSuccess is not called
                // when no item needed work.
                return;
            }
            // Add all operations to the member list.
            synchronized (this) {
                // Rechecked under the monitor that cancel also holds, so a cancel that raced with
                // submission cancels every child just submitted.
                try {
                    // If the operation was cancelled after all that work, don't continue.
                    checkForInterruption();
                } catch (final CancellationException exception) {
                    for (final Operation operation : newOperations) {
                        operation.cancel();
                    }
                    throw exception;
                }
                // Sized to all new children before any handler runs, because the direct handler
                // call below may count down at once for a child that has already finished.
                _pendingOperationLatch = new CountDownLatch(newOperations.size());
                _pendingOperations.clear();
                for (final Operation operation : newOperations) {
                    operation.getStateChangeSignal().add(_stateChangeHandler);
                    // Called directly so listeners learn each child's current state even if it
                    // changed before the handler was attached.
                    _stateChangeHandler.onDispatch(operation);
                    operation.getRemovedSignal().add(_removedHandler);
                    // A child that finishes after its handler is attached but before this add is
                    // still counted, because the direct handler call after the add sees its
                    // terminal state.
                    _pendingOperations.add(operation);
                    // This makes sure that if an operation is already done when
                    // we add it to the list, the pending count goes down anyway.
                    _removedHandler.onDispatch(operation);
                }
                // When every child had already finished, the list is empty, and a zero latch lets
                // the await below return at once.
                if (_pendingOperations.isEmpty()) {
                    _pendingOperationLatch = new CountDownLatch(0);
                }
            }
            // Wait for the pending operations to complete.
            try {
                // Waits until each pending child has completed, failed or been cancelled; a paused
                // child keeps it waiting.
                _pendingOperationLatch.await();
            } catch (final java.lang.InterruptedException e) {
                // An interrupt ends doWork without calling either callback; run then moves ACTIVE
                // to COMPLETED if the state allows it.
                return;
            }
        } catch (final Throwable throwable) {
            // Any throw, including the CancellationException from checkForInterruption, reaches
            // onOperationFailure before run records FAILED or CANCELLED.
            onOperationFailure();
            throw throwable;
        }
        // FAILED here means a child's failure was passed up by _removedHandler; ACTIVE means the
        // latch opened with no child failure and no cancel or pause of the bucket.
        switch (getState()) {
            case ACTIVE:
            case COMPLETED:
                onOperationSuccess();
                break;
            case FAILED:
                onOperationFailure();
                break;
            case CANCELLED:
            case PAUSED:
            case INITIALIZED:
                return;
        }
    }

    protected abstract void onOperationSuccess();

    /**
     * Add a listener notified of the state changes of each child operation.
     * The listener is called right away for each pending child operation.
     *
     * @param key
     *            key to use for the given listener so that you can alter it
     *            later.
     * @param listener
     *            listener to use
     */
    public void addOperationChildItemListener(final Object key, final OperationChildItemListener listener) {
        // _listeners has its own lock, separate from the bucket's monitor.
        synchronized (_listeners) {
            _listeners.put(key, listener);
        }

        List<Operation> pendingOperationCopy;
        synchronized (this) {
            // The states are replayed from a copy, so the listener callbacks run without holding
            // the bucket's monitor.
            pendingOperationCopy = (List<Operation>) _pendingOperations.clone();
        }

        for (final Operation pendingOperation : pendingOperationCopy) {
            listener.onOperationChildItemStateChange(pendingOperation, pendingOperation.getState());
        }
    }

    /**
     * Remove a listener from the notification list
     *
     * @param key
     *            the key used to register with notifications
     */
    public void removeOperationChildItemListener(final Object key) {
        synchronized (_listeners) {
            _listeners.remove(key);
        }
    }

    @Override
    public boolean resume() {
        synchronized (this) {
            // Children are resumed only when the base resume returns true, which also happens for
            // a bucket that is already ACTIVE.
            if (super.resume()) {
                for (final Operation pendingOperation : _pendingOperations) {
                    pendingOperation.resume();
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean cancel() {
        ArrayList<Operation> clonedArrayList = null;
        try {
            synchronized (this) {
                // Children are cancelled in the finally block, after the monitor is released, and
                // only when the bucket itself accepted the cancel.
                if (super.cancel()) {
                    clonedArrayList = (ArrayList<Operation>) _pendingOperations.clone();
                    return true;
                }
            }
        } finally {
            if (clonedArrayList != null) {
                for (final Operation pendingOperation : clonedArrayList) {
                    pendingOperation.cancel();
                }
            }
        }
        return false;
    }

    @Override
    public boolean pause() {
        ArrayList<Operation> clonedArrayList = null;
        try {
            synchronized (this) {
                // This follows the same pattern as cancel: the copy is taken under the monitor,
                // and children are paused only after it is released.
                if (super.pause()) {
                    clonedArrayList = (ArrayList<Operation>) _pendingOperations.clone();
                    return true;
                }
            }
        } finally {
            if (clonedArrayList != null) {
                for (final Operation pendingOperation : clonedArrayList) {
                    pendingOperation.pause();
                }
            }
        }
        return false;
    }

    /**
     * doWork calls submitOperation only when needsToPerformOperation is true; an exception from it
     * fails the whole bucket through doWork's catch.
     */
    public interface OperationBucketItem {
        public boolean needsToPerformOperation();

        public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
    }
}
