/*
 * Operation that marks a filtered collection PINNED and persists the change. It does nothing when
 * the collection is already PINNED.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress> {
    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = _collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {

        // Skipping an already pinned collection avoids a redundant state write, persist and log
        // line.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    FilteredCollection.PinState.PINNED, _collectionId);
            // The flag is set with this operation's _key and the operation itself, then stored by
            // persist.
            _collection.setPinState(_key, this, FilteredCollection.PinState.PINNED);
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
