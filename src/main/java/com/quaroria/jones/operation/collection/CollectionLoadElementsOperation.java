/*
 * Background operation that loads a collection's elements at a given target and then persists the
 * collection. The load runs before persist, so the stored state includes whatever the load brought
 * in.
 */
package com.quaroria.jones.operation.collection;

import com.quaroria.jones.collectionview.controller.LoadAtTarget;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void> {

    private final Collection _collection;
    private final LoadAtTarget _loadAtTarget;

    public CollectionLoadElementsOperation(Collection collection,
                                           LoadAtTarget loadAt) {
        super(true);
        _collection = collection;
        _loadAtTarget = loadAt;
    }

    @Override
    protected void doWork() throws Throwable {

        _collection.loadAtSync(_loadAtTarget);
        _collection.persist();
    }
}
