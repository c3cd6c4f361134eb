package com.quaroria.jones.operation.update;

import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.vo.CollectionDescriptor;

import javax.inject.Inject;

/**
 * Operation to update the visibility of a collection from entitlement service.
 * 
 */
public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation
{
    @Inject EntitlementService _entitlementService;

    /**
     * Refreshes only the visibility of a collection. It never fetches a new descriptor from EDS.
     */
    private UnversionedReference<FilteredCollection> _collection;

    public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection)
    {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void doWork() throws Throwable
    {
        //Get the collection descriptor, but only include the information that the visibility check needs
        FilteredCollection currentEntity = _collection.getCurrent();
        // A minimal descriptor that carries only the id, self href and sideload flag, which are
        // all the visibility lookup needs.
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.entityId = currentEntity.getEntityId();
        desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
        desc.isSideloaded = false;

        //Get the new visibility
        desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());
        // On a null response the expiry is left unchanged, but the entity is still rebuilt from
        // the descriptor.
        if (desc.contentVisibilityResponse != null)
        {
            _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
        }

        //Get or create the entity from the new visibility data
        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();
        _collection.setLatest(latestEntity);
        // Unlike the update check, this does not call setUpdateCompleted.
        _collection.persist();
    }

    @Override
    public String getThreadDescription()
    {
        return _collection.toString();
    }
}
