/*
 * Operation that unpins a filtered collection. It first sets and persists pin state NONE. Then,
 * with purge operations blocked, it unregisters each Purgeable element in the collection's chunks
 * and the collection itself as purge blockers. Finally it dismisses the collection's download
 * notification. The two managers are injected fields, so injection must happen before doWork runs.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.collectionview.pinning.PinUtils;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

/**
 * Clears the pin state of a {@link FilteredCollection} and unregisters it and its elements as purge blockers.
 */
public class UnpinCollectionOperation extends Operation<OperationProgress> {
    @Inject PurgeManager _purgeManager;
    @Inject PinUtils _pinUtils;

    private final FilteredCollection _collection;
    private final String _collectionId;

    public UnpinCollectionOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = _collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        // The state is cleared and saved before any purge bookkeeping, so the collection is no
        // longer marked pinned even if unregistering later throws.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();

        //block purge operations while unregistering
        _purgeManager.addPurgeOperationBlocker(this);
        try {
            //Unregister the Collection's Elements from purge
            List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
            for (ISignalingPagedChunk chunk: chunks) {
                // Elements are visited chunk by chunk; content elements that are not Purgeable are
                // skipped.
                List<CollectionElement> collectionElements = chunk.getElements();
                for (CollectionElement collectionElement: collectionElements) {
                    ContentElement contentElement = collectionElement.getContentElement();
                    if (contentElement instanceof Purgeable) {
                        // Each element's blocker entry is removed with the collection as the
                        // blocking owner, the same owner used for the collection-level call below.
                        _purgeManager.unregisterPurgeBlocker((Purgeable) contentElement, _collection, true, false);
                    }
                }
            }

            //Unregister the Collection from purge
            _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);
        } finally {
            _purgeManager.removePurgeOperationBlocker(this);
        }

        // Sits after the try/finally, so the notification is dismissed only when unregistering
        // finished without throwing.
        _pinUtils.dismissSwipeableDownloadNotification(_collection);
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
