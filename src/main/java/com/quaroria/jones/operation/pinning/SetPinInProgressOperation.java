/*
 * Operation that moves a filtered collection to PIN_IN_PROGRESS and persists it. It changes
 * nothing when the collection is already PINNED.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress> {
    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinInProgressOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = _collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {

        // Keeps a completed pin from being downgraded. A collection in NONE or PINNED_WITH_ERROR
        // is moved to in-progress.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    FilteredCollection.PinState.PIN_IN_PROGRESS, _collectionId);
            // The operation's _key and the operation itself go along with the new state, and
            // persist follows so the change is stored.
            _collection.setPinState(_key, this, FilteredCollection.PinState.PIN_IN_PROGRESS);
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
