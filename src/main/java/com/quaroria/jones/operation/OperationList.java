/*
 * Runs a subclass-supplied list of items one after another on this operation's work thread. For
 * each item that needs work, it submits a child operation, makes it the current child, forwards
 * the child's state changes to registered listeners and the child's progress as this list's
 * progress, then waits for the child to finish. Pause, cancel and resume on the list go to the
 * base class first and then to the current child. A failed child goes to the item's onFailure
 * hook, and only a terminal failure stops the remaining items. `this` guards the current child,
 * and the listener map is guarded by its own monitor.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

/**
 * Represents a sequential list of asynchronous operations. If an operation in
 * the sequence fails and its item treats the failure as terminal, no further
 * operations will run.
 */
public abstract class OperationList extends Operation<OperationProgress> {
    /**
     * Child being waited on, swapped under `this` so that cancel, pause and resume always reach
     * the child that doWork is holding. It is never reset to null, so after the last child
     * finishes it still points at that child.
     */
    private Operation<OperationProgress> _currentOperation = null;
    /**
     * Listeners keyed by a caller-chosen object. As a WeakHashMap, an entry disappears once its
     * key is no longer strongly reachable, and putting the same key again replaces that listener.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

    /**
     * Reads the state once so every listener gets the same value. The callbacks run while the
     * listener map's monitor is held.
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            OperationState state = operation.getState();
            synchronized (_listeners) {
                for (OperationChildItemListener listener : _listeners.values()) {
                    listener.onOperationChildItemStateChange(operation, state);
                }
            }
        }
    };

    /**
     * A null operation clears this list's progress to null, which doWork uses between children.
     */
    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(Operation<OperationProgress> data) {
            updateProgress(data == null ? null : data.getProgress());
        }
    };

    public OperationList() {
        super(false);

        // Enables list-level pause and cancel, which the overrides below pass on to the running
        // child.
        _isPausable = true;
        _isCancelable = true;
    }

    /**
     * After storing the listener, replays the current child's state to this listener alone, so a
     * listener added mid-run still learns about the child already running. The callback runs
     * outside both locks.
     */
    public void addOperationChildItemListener(Object key, OperationChildItemListener listener) {
        synchronized (_listeners) {
            _listeners.put(key, listener);
        }
        Operation<OperationProgress> operation;
        synchronized (this) {
            operation = _currentOperation;
        }
        if (operation != null) {
            listener.onOperationChildItemStateChange(operation, operation.getState());
        }
    }

    public void removeOperationChildItemListener(Object key) {
        synchronized (_listeners) {
            _listeners.remove(key);
        }
    }

    /**
     * The child is cancelled only if the base cancel succeeded, and true is returned even when no
     * child exists yet. Holding `this` orders this call against the child swap in doWork: either
     * the child is already current and is cancelled here, or doWork's locked check sees the
     * cancellation.
     */
    @Override
    public boolean cancel() {
        if (super.cancel()) {
            synchronized (this) {
                if (_currentOperation != null) {
                    _currentOperation.cancel();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean pause() {
        // Same pattern as cancel: the base pause must succeed before the current child is paused.
        if (super.pause()) {
            synchronized (this) {
                if (_currentOperation != null) {
                    _currentOperation.pause();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean resume() {
        // Same pattern as cancel: the base resume must succeed before the current child is
        // resumed.
        if (super.resume()) {
            synchronized (this) {
                if (_currentOperation != null) {
                    _currentOperation.resume();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void doWork() throws Throwable {
        // The item array is fetched once per run. Null items and items that report no work are
        // skipped.
        OperationListItem[] operationItems = getItems();
        for (OperationListItem item : operationItems) {
            if ((item != null) && item.needsToPerformOperation()) {
                checkForInterruption();
                Operation<OperationProgress> nextOperation = item.submitOperation();
                // The second check, made under the lock, catches a cancel that arrived while
                // submitOperation ran. The new child is cancelled before rethrowing so it is not
                // left running outside the list.
                synchronized (this) {
                    try {
                        checkForInterruption();
                    } catch (CancellationException e) {
                        nextOperation.cancel();
                        throw e;
                    }
                    _currentOperation = nextOperation;
                }
                // If submitOperation returned null, the item is skipped without waiting.
                if (_currentOperation != null) {
                    _currentOperation.getStateChangeSignal().add(_stateChangeHandler);
                    // Dispatching by hand right after attaching delivers the child's present state
                    // even if it changed before the handler was added.
                    _stateChangeHandler.onDispatch(_currentOperation);
                    _currentOperation.getProgressSignal().add(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(_currentOperation);
                    // Blocks this list's work thread until the child reaches an end state.
                    _currentOperation.waitForCompletion();
                    _currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
                    _currentOperation.getProgressSignal().remove(_progressChangeHandler);
                    // Handlers are detached before moving on, so a finished child can no longer
                    // change this list's progress.
                    _progressChangeHandler.onDispatch(null);

                    // Only FAILED is handled here, so a cancelled or completed child just moves on
                    // to the next item. For a terminal failure, the child's throwable is rethrown
                    // as this list's failure; without a throwable, the list marks itself FAILED
                    // and returns, skipping the remaining items.
                    if (_currentOperation.getState() == OperationState.FAILED) {
                        item.onFailure(_currentOperation);
                        if (item.isFailureTerminal()) {
                            if (_currentOperation.getThrowable() != null) {
                                throw _currentOperation.getThrowable();
                            } else {
                                DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
                                setState(OperationState.FAILED);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Items in run order. Called once per doWork, and entries may be null.
     */
    abstract protected OperationListItem[] getItems();

    /**
     * Inner, non-static class, so each item is tied to an enclosing list. By default every failure
     * is terminal and onFailure does nothing.
     */
    public abstract class OperationListItem {
        public abstract boolean needsToPerformOperation();

        public abstract Operation<OperationProgress> submitOperation() throws Exception;

        public boolean isFailureTerminal() {
            return true;
        }

        public void onFailure(Operation op) throws Exception {
        }
    }
}
