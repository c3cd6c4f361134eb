/*
 * Keeps a map of registered operations keyed by id and assigns ids to operations that arrive
 * without one. The next id is prefetched as a task on the background executor, so registration
 * usually just collects a finished future and queues the next one. Every map change and every id
 * generation happens under the write lock, so each prefetched future goes to exactly one caller.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.collection.SignalingHashMap;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * There is a single global OperationManager. Its job is to ensure that
 * Operations get unique ids and to maintain a collection of running
 * operations.
 */
@Singleton
public class OperationManager {

    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();

    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * Pending id task. It is replaced after every use, so no id is handed out twice.
     */
    private FutureTask<String> _uuidRequest = null;

    private Callable<String> _uuidCallable = new Callable<String>() {

        @Override
        public String call() throws Exception {
            // Ids have the form "Native-" followed by a random UUID string.
            return "Native-" + UUID.randomUUID();
        }
    };

    BackgroundExecutor _executor;

    @Inject
    public OperationManager(BackgroundExecutor executor) {
        _executor = executor;
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        // Starts the first prefetch so the first registration does not have to wait for it to be
        // queued.
        _executor.execute(_uuidRequest);
    }

    void registerOperation(Operation<?> operation) {
        _writeLock.lock();
        try {
            // An operation that already has an id keeps it. If generation fails, the error is
            // logged and the operation is still stored under whatever getId() then returns.
            if (operation.getId() == null) {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e,
                            "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e,
                            "Unexpected ExecutionException when generating Operation ID");
                }
            }
            // Registering under an id already present replaces the earlier entry.
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            // Removes by id, so the operation must still carry the id it was registered under.
            _currentOperations.remove(operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * get blocks until the prefetch is done. The finally block queues a fresh task even when get
     * throws, so a failed task is never reused. Callers hold the write lock, which keeps the swap
     * of _uuidRequest to one thread at a time.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            return _uuidRequest.get();
        } finally {
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }

}
