package com.quaroria.jones.signal.collection;

import com.quaroria.jones.model.ChunkElementsAddedData;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.OperationOwner;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

/**
 * One page-linked run of a collection's elements, signalling the elements added to it.
 */
public interface ISignalingPagedChunk extends OperationOwner {

    /** Where loadMore fetches: the first page, the page after this chunk or the page before it. */
    enum LoadMoreOption {
        INIT,
        NEXT,
        PREV
    }

    int getId();

    boolean isEmpty();

    /** True once there is no page left to load on either side. */
    boolean isComplete();

    int totalSize();

    int pageSize();

    int currentSize();

    int currentViewableSize();

    void loadMore(ModificationKey key, LoadMoreOption loadOption) throws DistributionException;

    CollectionElement getViewableElement(int index);

    LinkedList<CollectionElement> getElements();

    List<CollectionElement> getElementsClone();

    LinkedList<CollectionElement> getViewableElements();

    Signal<ChunkElementsAddedData> getElementsAddedSignal();

    String getPrevPage();

    String getNextPage();
}
