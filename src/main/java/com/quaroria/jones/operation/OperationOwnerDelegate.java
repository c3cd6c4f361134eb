/*
 * Reusable OperationOwner that tracks its operations by id and allows only one state-changing
 * operation at a time. That operation receives this owner's current modification key. When it
 * completes, the key is replaced, so the key it received stops validating here. Key checks fall
 * back to a parent validator, which lets owners be chained.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.collection.SignalingHashMap;
import com.quaroria.jones.utils.KeyValidator;
import com.quaroria.jones.utils.ModificationKey;

import java.util.Map;

public class OperationOwnerDelegate implements OperationOwner {

    /**
     * Compared by identity in validateKey. It is replaced when the current state-changing
     * operation completes, which invalidates the earlier key.
     */
    protected ModificationKey _modificationKey = new ModificationKey();

    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    protected KeyValidator _parentValidator = null;

    private final Object _stateChangingOperationLock = new Object();
    private Operation _stateChangingOperation = null;

    public OperationOwnerDelegate(KeyValidator parentValidator) {
        _parentValidator = parentValidator;
    }

    @Override
    public synchronized boolean validateKey(ModificationKey key) {
        // Uses identity, not equals. The parent is asked only when the key is not this owner's
        // own; with no parent, a foreign key fails.
        return (key == _modificationKey) || ((_parentValidator != null) && _parentValidator.validateKey(key));
    }

    public Map<String, Operation<?>> getCurrentOperations() {
        // Returns the live map rather than a copy, so callers see later registrations and
        // removals.
        return _currentOperations;
    }

    @Override
    public final Operation<?> getCurrentStateChangingOperation() {
        synchronized (_stateChangingOperationLock) {
            return _stateChangingOperation;
        }
    }

    /**
     * The hook runs inside the lock, before any other thread can register or complete a
     * state-changing operation on this owner.
     */
    public final void setCurrentStateChangingOperation(Operation<?> operation) {
        synchronized (_stateChangingOperationLock) {
            Operation oldOperation = _stateChangingOperation;
            _stateChangingOperation = operation;
            onStateChangingOperationChange(oldOperation, operation);
        }
    }

    @Override
    public final void registerOperation(Operation<?> operation) {
        // Rejected only if a different current operation exists whose id also differs. Example: if
        // the current operation has id "a", a different object with id "a" passes and becomes the
        // current one, while an object with id "b" throws. Either accepted case receives the key.
        if (operation.isStateChanging()) {
            synchronized (_stateChangingOperationLock) {
                Operation<?> currentOp = getCurrentStateChangingOperation();
                if ((currentOp != null) && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId())) {
                    DpsLog.d(DpsLogCategory.OPERATIONS,
                            "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
                            operation.getClass().getSimpleName(), Integer.toHexString(operation.hashCode()), operation._owner.getClass().getSimpleName(),
                            Integer.toHexString(operation._owner.hashCode()), currentOp.getClass().getSimpleName(), Integer.toHexString(currentOp.hashCode()));
                    throw new IllegalArgumentException(
                            "Cannot add a StateChanging Operation when one already exists. Existing operation: "
                                    + currentOp);
                } else if (currentOp != operation) {
                    setCurrentStateChangingOperation(operation);
                }
                operation.provideKey(_modificationKey);
            }
        }
        // Every operation, state-changing or not, is stored here by id, and a repeated id replaces
        // the earlier entry.
        synchronized (_currentOperations) {
            _currentOperations.put(operation.getId(), operation);
        }

    }

    @Override
    public void operationComplete(Operation<?> operation) {
        synchronized (_currentOperations) {
            _currentOperations.remove(operation.getId());
        }
        synchronized (_stateChangingOperationLock) {
            // Identity check: completing any other operation leaves the key and the current
            // operation unchanged. The key is replaced before the hook sees null as the new
            // operation.
            if (getCurrentStateChangingOperation() == operation) {
                _modificationKey = new ModificationKey();
                setCurrentStateChangingOperation(null);
            }
        }
    }

    /**
     * Does nothing by default. newOperation is null when the state-changing operation completes.
     */
    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {

    }

}
