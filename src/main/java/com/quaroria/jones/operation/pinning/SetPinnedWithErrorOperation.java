/*
 * Operation that records a failed pin by setting PINNED_WITH_ERROR on a filtered collection and
 * persisting it. It does nothing when that state is already set, so repeated failures write only
 * once.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {
    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedWithErrorOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = _collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {

        // Any other state, including PIN_IN_PROGRESS and PINNED, is overwritten with the error
        // state.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    FilteredCollection.PinState.PINNED_WITH_ERROR, _collectionId);
            // Same pattern as the other flag operations: set the state with _key and this
            // operation, then persist.
            _collection.setPinState(_key, this, FilteredCollection.PinState.PINNED_WITH_ERROR);
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
