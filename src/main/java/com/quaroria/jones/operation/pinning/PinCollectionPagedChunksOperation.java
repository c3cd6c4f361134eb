/*
 * Operation that keeps loading the next page of a collection until the collection's leading chunk
 * reports complete. Each pass checks for cancel or pause, requests a NEXT page load, waits for it,
 * and rethrows the load's error if it failed. It then re-reads the leading chunk from the
 * collection instead of reusing the old reference.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {
    private final Collection _collection;
    private final String _collectionId;

    public PinCollectionPagedChunksOperation(Collection collection) {
        // Cancelable and pausable, so the checkForInterruption call at the top of each pass can
        // stop the loop between page loads.
        super(false);
        _isCancelable = true;
        _isPausable = true;
        _collection = collection;
        _collectionId = _collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();
        while (!leadingChunk.isComplete()) {
            checkForInterruption();

            //we are not complete, so go fetch some more
            DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s",
                    leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
            CollectionLoadMoreElementsOperation op =
                    _collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
            // Waiting here keeps page loads strictly one at a time. Only a FAILED state ends the
            // loop early; any other end state just re-checks the chunk.
            op.waitForCompletion();
            if (op.getState() == OperationState.FAILED) {
                Throwable throwable = op.getThrowable();
                // A failed load with no recorded cause still fails this operation, with a message
                // naming the collection id.
                if (throwable == null) {
                    throwable = new Exception("Failed to fetch the next page of collection " + _collectionId);
                }
                throw throwable;
            }

            leadingChunk = _collection.getLeadingChunk();
        }
        DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s",
                leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
