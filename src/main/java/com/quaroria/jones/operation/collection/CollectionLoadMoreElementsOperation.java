/*
 * Background operation that asks a paged, signalling chunk of elements to load its next page using
 * the given option, passing along the operation's _key.
 */
package com.quaroria.jones.operation.collection;

import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void> {

    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements,
                                               ISignalingPagedChunk.LoadMoreOption option) {
        super(true);
        _elements = elements;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable {
        _elements.loadMore(_key, _option);
    }
}
