/*
 * Declares operations on a set of paged chunks: access to the leading chunk and to all chunks,
 * signals raised when chunks are added, merged or removed, loading at a target, and merging a
 * chunk that overlaps others in a load direction.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.collectionview.controller.LoadAtTarget;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

import java.util.List;

public interface IChunkList {

    public ISignalingPagedChunk getLeadingChunk();

    public Signal<ISignalingPagedChunk> getChunkAddedSignal();

    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal();

    public Signal<ISignalingPagedChunk> getChunkRemovedSignal();

    /**
     * Declared to throw Throwable, so callers must handle any failure, checked or not.
     */
    public ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable;

    public List<ISignalingPagedChunk> getChunks();

    public void mergeChunkIfOverlapped(ISignalingPagedChunk chunk,
            ISignalingPagedChunk.LoadMoreOption loadMoreDirection);

}
