/*
 * Runs a collection refresh for search results. After the collection's dependency handling, a
 * descriptor with no items is rejected: an empty search view is recorded and cached collection
 * metrics are cleared. Otherwise the descriptor is marked as a search and given the collection's
 * keyword before the base refresh applies it.
 */
package com.quaroria.jones.operation.refresh;

import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.operation.exceptions.ModelObjectException;

public class SearchRefreshOperation extends CollectionRefreshOperation {

    // --------------------------------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------------------------------
    private final Collection _collection;
    /**
     * Analytics objects passed in by the caller rather than injected; both are used only when the
     * result is empty.
     */
    private SearchEvents _searchEvents;
    private CollectionEvents _collectionEvents;

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------

    public SearchRefreshOperation(Collection collection, SearchEvents searchEvents, CollectionEvents collectionEvents) {
        super(collection);

        // Kept here because the superclass's collection field is private; it supplies the search
        // keyword.
        _collection = collection;
        _searchEvents = searchEvents;
        _collectionEvents = collectionEvents;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        super.processDependencies(newDesc);

        CollectionDescriptor cd = (CollectionDescriptor) newDesc;

        // A total of zero or less means no results. The thrown exception ends the refresh before
        // the collection entity is updated, though the dependency helper has already run above.
        if (cd.elements.totalNumberOfItems <= 0) {
            _searchEvents.trackEmptySearchViewResults();
            _collectionEvents.clearCachedCollectionMetrics();

            throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "Elements list contain zero results", null);
        }

        ((CollectionDescriptor)newDesc).isSearch = true;
        ((CollectionDescriptor)newDesc).searchKeyword = _collection.getSearchKeyword();
    }

}
