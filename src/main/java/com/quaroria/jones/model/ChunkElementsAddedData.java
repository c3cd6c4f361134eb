/*
 * Holds, as final fields, the chunk that received new elements, the elements added and whether
 * they went at the front or the back.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class ChunkElementsAddedData {
    public final ISignalingPagedChunk chunk;
    public final List<CollectionElement> elementsAdded;
    public final LocationAdded locationAdded;

    /**
     * Tells which end of the chunk received the elements.
     */
    public enum LocationAdded {
        FRONT, BACK
    }

    public ChunkElementsAddedData(ISignalingPagedChunk chunk, List<CollectionElement> elementsAdded, LocationAdded locationAdded) {
        super();
        this.chunk = chunk;
        this.elementsAdded = elementsAdded;
        this.locationAdded = locationAdded;
    }
}
