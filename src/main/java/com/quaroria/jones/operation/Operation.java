package com.quaroria.jones.operation;

import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.CalledFromWrongThreadException;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * An object that represents work that is done asynchronously. Work is
 * asynchronous for the duration of the {@link #doWork()} call in derived
 * classes. Derived classes must implement the {@link #doWork()} method, which
 * is called in the context of the provided
 * {@link com.quaroria.jones.utils.concurrent.BackgroundExecutor}
 */
public abstract class Operation<T> implements Runnable {
    /**
     * This is a special exception that can be used to indicate that an
     * Operation's {@link #doWork()} method has stopped due to being paused. This
     * should only ever be used by an Operation of the State Changing variety.
     */
    public static class PausedException extends java.util.concurrent.CancellationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * This is a special exception that can be used to indicate that
     * {@link #start(Executor executor)} has been called more than once on the
     * same Operation.
     *
     * @see {@link #start(Executor executor)}
     * @see {@link com.quaroria.jones.utils.concurrent.BackgroundExecutor}
     */
    public static class DoubleStartException extends java.lang.Exception {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(final String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * This latch is initialized to one when the Operation is created. It is
     * counted down when {@link #triggerCompletion()} is called.
     */
    private CountDownLatch 							_operationLatch 	= new CountDownLatch(1);

    /**
     * Flag that determines when this Operation has been started.
     */
    protected AtomicBoolean							_started 			= new AtomicBoolean(false);

    /**
     * The logging ID is used to identify the operation in the logs when logging
     * asynchronous actions.
     */
    private String									_id 				= null;

    /**
     * A lock for the state property value
     */
    private Object									_stateLock 			= new Object();
    /**
     * This is the state of this {@link Operation}.
     *
     * @see {@link com.quaroria.jones.operation.OperationState}
     */
    private OperationState							_state 				= OperationState.INITIALIZED;

    /**
     * Set only when doWork throws something other than a CancellationException, or through
     * setState(newState, throwable); read and written under _throwableLock except in resume, which
     * clears it without the lock.
     */
    private Throwable                               _throwable          = null;

    /**
     * Read and written under _progressLock; getProgress hands out this reference itself, so a
     * mutable progress object is shared with every caller.
     */
    protected T										_progress 			= null;
    /**
     * Indicates that this operation can be cancelled
     */
    protected boolean								_isCancelable 		= false;
    /**
     * Indicates that this operation can be paused and resumed
     */
    protected boolean								_isPausable 		= false;
    /**
     * Indicates that this operation has an approximate finish time
     */
    protected boolean								_isDeterminate 		= false;

    /**
     * The key provided through {@link #provideKey(ModificationKey)}.
     */
    protected ModificationKey                       _key                = null;

    /**
     * These four fields are filled by member injection before postConstruct runs; calling
     * postConstruct or start earlier finds them null.
     */
    @Inject OperationManager _operationManager;
    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    /**
     * A reference to this operation's owner object.
     */
    protected OperationOwner   _owner;

    /**
     * Created in postConstruct, so the getters below return null until it has run.
     */
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();
    /**
     * Fixed at construction; setOwner waits on the owner's current state-changing operation, which
     * is how such operations are kept from overlapping.
     */
    private final boolean _isStateChanging;

    /**
     * Construct an {@link Operation}.
     *
     * @param isStateChanging boolean representing whether this operation can make owner-bound state-changing calls.
     */
    protected Operation(final boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    /**
     * Must run after injection and before the operation is shared: it creates the signals that run
     * and triggerCompletion dispatch, then registers with the manager.
     */
    public void postConstruct() {
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();
        _operationManager.registerOperation(this);
    }

    /**
     * Set the {@link OperationOwner} for this {@link Operation}.
     *
     * @param owner
     *            the new owner for this {@link Operation}. A null owner is
     *            ignored.
     * @param waitForPreviousOwnerRemoval
     *            indicates whether this call should block the calling thread,
     *            waiting for the owner's current state changing operation to
     *            complete.
     */
    public void setOwner(final OperationOwner owner, final boolean waitForPreviousOwnerRemoval) {
        // A null owner is ignored, but triggerCompletion calls _owner.operationComplete, so an
        // operation that runs with no owner fails when it completes.
        if (owner != null) {
            _owner = owner;
            if (waitForPreviousOwnerRemoval) {
                // The wait below blocks on another operation's latch, so it is refused on the main
                // thread.
                if (_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException(
                            "Do not call setOwner from the main thread. It is a blocking call.");
                }
                Operation<?> stateChangingOperation;
                // Check and register happen together under the owner's monitor, so no other
                // state-changing operation can be set between them; on an interrupt or error from
                // the wait, the loop simply checks again.
                do {
                    synchronized (_owner) {
                        stateChangingOperation = _owner.getCurrentStateChangingOperation();
                        if (stateChangingOperation == null) {
                            _owner.registerOperation(this);
                        }
                    }
                    if (stateChangingOperation != null) {
                        try {
                            DpsLog.w(DpsLogCategory.OPERATIONS,
                                    "%s waiting for completion of operation %s",
                                    this, stateChangingOperation);
                            stateChangingOperation.waitForCompletion();
                        } catch (final OperationException e) {}
                        catch (final InterruptedException e) {}
                    }
                } while (stateChangingOperation != null);
            } else {
                _owner.registerOperation(this);
            }
        }
    }

    public void setOwner(final OperationOwner owner) {
        setOwner(owner, false);
    }

    /**
     * Start this {@link Operation} on the provided {@link Executor}.
     *
     * @param executor
     *            The {@link Executor} on which to run this operation
     * @throws {@link DoubleStartException}
     *             if this operation has been started more than once
     */
    public void start(final Executor executor) throws DoubleStartException {
        // getAndSet makes the check and the mark one atomic step, so only one of several racing
        // callers reaches the executor.
        if (_started.getAndSet(true)) {
            throw new DoubleStartException("An Operation can't be started more than once");
        }
        executor.execute(this);
    }

    /**
     * Start this {@link Operation} on the application-wide
     * {@link BackgroundExecutor}.
     *
     * @throws {@link DoubleStartException}.
     * @see #start(Executor executor)
     */
    public void start() throws DoubleStartException {
        start(_executor);
    }

    @Override
    public void run() {
        final Thread currentThread = Thread.currentThread();
        final String threadPoolName = currentThread.getName();
        final String threadName = getThreadDescription();
        // If we have a non-null thread description to use, use it.
        // Otherwise, use the simple name and hash code of the operation.
        if (threadName == null) {
            // The thread is renamed only for the time this operation runs and is restored at the
            // end, so a pooled thread keeps its own name.
            currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));
        } else {
            currentThread.setName(getClass().getSimpleName() + "@" + threadName);
        }
        // Already true when started through start; this also covers a direct call to run, so
        // triggerCompletion fires the work-done signal.
        _started.set(true);

        try {
            // A pause or cancel that comes before run leaves the state as PAUSED or CANCELLED;
            // checkForInterruption then waits for a resume or throws a CancellationException.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
                checkForInterruption();    // This can throw an exception that will skip the rest of the try block
            }

            doWork();

            // If the state is no longer ACTIVE (for example paused during the last step), wait or
            // throw, then try the transition once more; a failure that doWork already set stays as
            // it is.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                checkForInterruption();        // This can throw an exception
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        } catch (final PausedException exception) {
            // Stopped for a pause: the state stays PAUSED so that resume can start the work again.
        } catch (final java.util.concurrent.CancellationException exception) {
            setState(OperationState.CANCELLED);
        } catch (final Throwable exception)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, exception);
            synchronized (_throwableLock) {
                _throwable = exception;
            }
            setState(OperationState.FAILED);
            // cleanUp runs here only on failure; the cancel paths call it inside
            // checkForInterruption or cancel.
            cleanUp();
        }

        try {
            // Always reached, so waiters on the latch are released whether the work succeeded,
            // failed or was cancelled.
            triggerCompletion();
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }

        currentThread.setName(threadPoolName);
    }

    /**
     * Call this method when this operation has completed its work.
     *
     */
    protected void triggerCompletion() throws OperationException {
        // Clearing _started means the work-done signal fires once per run, and lets resume start an
        // operation that stopped for a pause again.
        if (_started.getAndSet(false)) {
            _workDoneSignal.dispatch(this);
        }

        // A second completion throws without notifying the owner or manager again; the latch stays
        // at zero.
        if (_operationLatch.getCount() == 0) {
            throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION,
                    "triggerCompletion has already been called!");
        }

        _owner.operationComplete(this);
        _operationManager.operationComplete(this);

        _removedSignal.dispatch(this);
        _operationLatch.countDown();
    }

    /**
     * Gets the thread description to use for the context of {@link #doWork}.
     *
     * @return The thread name to use for this operation or <code>null</code>
     *         if the default thread name should be used.
     */
    protected String getThreadDescription() {
        return null;
    }

    /**
     * Check to see if an Operation was interrupted, or should be interrupted.
     *
     * @param throwOnPause
     *            Indicate whether this method should not wait for the operation
     *            to be resumed, but instead should throw a PausedException to
     *            indicate that the operation should stop for a pause.
     * @throws InterruptedException
     *             This is thrown when waiting for the operation to be resumed
     *             was interrupted and the operation was not cancelled.
     * @throws CancellationException
     *             This is thrown when the operation was interrupted and then
     *             cancelled via one of the cancelling calls.
     * @throws PausedException
     *             This is thrown only when throwOnPause is set to true, and
     *             the operation is paused.
     */
    protected synchronized void checkForInterruption(final boolean throwOnPause) throws InterruptedException {
        if (wasInterrupted()) {
            if (isPaused()) {
                try {
                    if (throwOnPause) {
                        // Stop all work instead of waiting for a resume.
                        throw new PausedException();
                    }
                    // Loop while the object is paused. If the object
                    // is then cancelled, don't keep waiting.
                    waitForResume();
                } catch (final java.lang.InterruptedException exception) {
                    // cancel wakes the waiter with notifyAll and waitForResume turns that into an
                    // InterruptedException; only a cancelled state becomes a
                    // CancellationException, anything else is thrown on.
                    if (isCancelled()) {
                        cleanUp();
                        throw new java.util.concurrent.CancellationException();
                    }
                    throw exception;
                }
            } else if (isCancelled()) {
                cleanUp();
                throw new java.util.concurrent.CancellationException();
            }
        }
    }

    /**
     * @see {@link #checkForInterruption(boolean)}
     */
    protected void checkForInterruption() throws InterruptedException {
        checkForInterruption(false);
    }

    /**
     * @return True if this operation was cancelled or paused.
     */
    protected boolean wasInterrupted() {
        synchronized(_stateLock) {
            return (_state == OperationState.PAUSED) || (_state == OperationState.CANCELLED);
        }
    }

    /**
     * Pauses the calling thread as long as the {@link Operation} is in the
     * {@link OperationState.PAUSED}
     *
     * @throws {@link InterruptedException}
     *
     * @see {@link #getState()}
     */
    protected void waitForResume() throws InterruptedException {
        // The loop guards against spurious wakeups and keeps waiting while the state is still
        // PAUSED.
        while (getState() == OperationState.PAUSED)
        {
            wait();
            synchronized(_stateLock) {
                // cancel sets CANCELLED and then notifies, so the state is checked after each
                // wake.
                if (_state == OperationState.CANCELLED) {
                    throw new InterruptedException("Operation was halted via cancel");
                }
            }
        }
    }

    /**
     * Call this to set the progress of the {@link Operation} and dispatch the
     * {@link #_progressSignal}
     *
     * @param progress
     *            T object passed to the {@link Operation#_progressSignal}
     */
    protected void updateProgress(final T progress) {
        synchronized(_progressLock) {
            setProgress(progress);
            // The signal is dispatched on the executor, not on the caller's thread; listeners may
            // see a later value than the one set here.
            _executor.execute(new Runnable() {

                @Override
                public void run()
                {
                    if (_progressSignal != null) {
                        _progressSignal.dispatch(Operation.this);
                    }
                }
            });
        }
    }

    /**
     * Set the progress of this {@link Operation}
     *
     * @param progress
     */
    protected void setProgress(final T progress) {
        synchronized (_progressLock) {
            _progress = progress;
        }
    }

    /**
     * Clean up work such as stopping listeners.
     */
    protected void cleanUp() {}

    /**
     * Set the state of this {@link Operation} if the existing matches the state
     * that is passed in.
     *
     * @param compareTo
     *            the {@link OperationState} that must be the current state if
     *            the new state is to be set
     * @param newState
     *            the {@link OperationState} that will be set as the current
     *            state
     * @return true if the state was changed, false otherwise.
     */
    public boolean compareAndSetState(final OperationState compareTo, final OperationState newState) {
        synchronized (_stateLock) {
            boolean replaced;
            if (_state.equals(compareTo)) {
                // setState takes _stateLock again; the monitor is reentrant, so the compare and
                // the set are one atomic step.
                setState(newState);
                replaced = true;
            } else {
                replaced = false;
            }
            return replaced;
        }
    }

    /**
     * Pause the {@link Operation}
     *
     * @return true if the {@link Operation} was paused, false otherwise.
     */
    public boolean pause() {
        synchronized (_stateLock) {
            boolean result;
            // Pausing an operation that is already paused counts as success; operations that are
            // done or not pausable refuse.
            if (_state.equals(OperationState.PAUSED)) {
                result = true;
            } else if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
                setState(OperationState.PAUSED);
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    /**
     * Resume the {@link Operation}.
     *
     * @return true if the {@link Operation} was resumed, false otherwise
     */
    public boolean resume() {
        boolean result = true;
        boolean retVal = false;
        // Synchronized on this as well so that notifyAll can wake a thread waiting in waitForResume
        synchronized (this) {
            synchronized (_stateLock) {
                if (_state.equals(OperationState.ACTIVE)) {
                    return result;
                } else if (_state.equals(OperationState.PAUSED)) {
                    setState(OperationState.ACTIVE);
                    notifyAll();
                    retVal = true;
                } else if (isDone()) {
                    DpsLog.w(DpsLogCategory.OPERATIONS, "Attempting to resume an Operation that is %s: %s", _state.toString(), this.toString());
                    return false;
                }
            }
        }

        // if run never got called, start from the beginning
        if (_started.get() == false && !isDone()) {
            try {
                setState(OperationState.ACTIVE);
                _throwable = null;
                if (_operationLatch.getCount() == 0) {
                    _operationLatch = new CountDownLatch(1);
                }
                start(_executor);
                retVal = true;
            } catch (final DoubleStartException e) {
                DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
            }
        }
        result = retVal;
        return result;
    }

    /**
     * Cancel the {@link Operation}.
     *
     * @return true if the {@link Operation} was cancelled, false otherwise.
     */
    public boolean cancel() {
        boolean result = false;
        if (_isCancelable) {
            // The state is set under the lock, but cleanUp and completion run after it is
            // released, so a second cancel sees isDone and returns false.
            synchronized (_stateLock) {
                if (!isDone()) {
                    result = true;
                    setState(OperationState.CANCELLED);
                }
                else
                {
                    return result;
                }
            }

            // Not started means no run will ever call triggerCompletion, so completion is
            // triggered here to release waiters; the latch check avoids the double-completion
            // error.
            if (_started.get() == false) {
                cleanUp();
                if (_operationLatch.getCount() > 0) {
                    try {
                        triggerCompletion();
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            } else {
                // If we were cancelled while the operation thread was waiting (that is,
                // there was a wait statement somewhere back in the doWork method), notifyAll
                // lets the wait statement know that it should move on.
                synchronized (this) {
                    notifyAll();
                }
            }
        }
        return result;
    }

    /**
     * Get the logging id of this {@link Operation}.
     *
     * @return a String containing the id of this {@link Operation}.
     */
    public String getId() {
        synchronized(_idLock)
        {
            return _id;
        }
    }

    /**
     * Set the logging ID of this {@link Operation}.
     *
     * @param value
     *            logging ID to set this {@link Operation}'s ID to.
     */
    public void setId(final String value) {
        synchronized(_idLock) {
            _id = value;
        }
    }

    /**
     * Get the state of this {@link Operation}.
     *
     * @return the state of this {@link Operation}.
     * @see {@link com.quaroria.jones.operation.OperationState}
     */
    public OperationState getState() {
        synchronized(_stateLock) {
            return _state;
        }
    }

    /**
     * Set the state of this {@link Operation}
     *
     * @param newState
     *            The new state of this {@link Operation}. The new state may or
     *            may not actually be set.
     * @return The previous state of this {@link Operation}, before this
     *         invocation of setState.
     * @see {@link com.quaroria.jones.operation.OperationState}
     */
    protected OperationState setState(final OperationState newState) {
        synchronized(_stateLock) {
            final OperationState oldState = _state;
            if (!_state.equals(newState)) {
                _state = newState;
                // The state-change signal is dispatched on the executor, so listeners run after
                // this lock is released and may read a newer state.
                _executor.execute(new Runnable() {

                    @Override
                    public void run()
                    {
                        if (_stateChangeSignal != null) {
                            _stateChangeSignal.dispatch(Operation.this);
                        }
                    }

                });
            }
            return oldState;
        }
    }

    /**
     * Set the state of this {@link Operation}
     *
     * @param newState
     *            The new state of this {@link Operation}. The new state may or
     *            may not actually be set.
     * @param throwable
     *          set the Throwable associated with this state Change.
     * @return The previous state of this {@link Operation}, before this
     *         invocation of setState.
     * @see {@link com.quaroria.jones.operation.OperationState}
     */
    protected OperationState setState(final OperationState newState, final Throwable throwable) {
        synchronized(_throwableLock) {
            _throwable = throwable;
        }
        return setState(newState);
    }

    /**
     * @return Is this operation's state equal to OperationState.ACTIVE?
     */
    public boolean isActive() {
        return getState() == OperationState.ACTIVE;
    }

    /**
     * @return Is this operation's state equal to OperationState.CANCELLED?
     */
    public boolean isCancelled() {
        return getState() == OperationState.CANCELLED;
    }

    /**
     * @return Is this operation's state equal to OperationState.PAUSED?
     */
    public boolean isPaused() {
        return getState() == OperationState.PAUSED;
    }

    /**
     * @return True if the Operation has completed (via success or failure) or
     *         has been cancelled.
     */
    public boolean isDone() {
        // Depends on the order of OperationState: COMPLETED and every constant declared after it
        // count as done; reordering the enum changes this.
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }

    /**
     * Get the progress of this operation. Returns a reference to the actual
     * ProgressObject. If your implementation of Progress Object is not
     * threadsafe, you should synchronize access with the _progressLock object.
     */
    public T getProgress() {
        synchronized (_progressLock) {
            return _progress;
        }
    }

    /**
     * If the operation failed, the throwable is set.
     * It should always be used in conjunction with the OperationState.FAILED.
     */
    public Throwable getThrowable() {
        synchronized (_throwableLock) {
            return _throwable;
        }
    }

    /**
     * @return Does this {@link Operation} modify owner-bound state?
     */
    public boolean isStateChanging() {
        return _isStateChanging;
    }

    /**
     * Blocks the calling thread until this {@link Operation} has completed.
     */
    public void waitForCompletion() throws OperationException, InterruptedException {
        // Waits on the latch held at this moment; if resume later replaces it, callers already
        // waiting stay on the old one.
        _operationLatch.await();
    }

    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    /**
     * Stored for subclasses to use; this class does not read it.
     */
    public void provideKey(final ModificationKey key) {
        _key = key;
    }

    protected abstract void doWork() throws Throwable;
}
