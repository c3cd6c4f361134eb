package com.quaroria.jones.operation.update;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.ContentVisibilityResponse;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.FilteredCollectionData;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

/**
 * Operation to update the latest version of a collection from EDS.
 * 
 */
public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation
{
    /**
     * The collection update check, built on the entity update check, for one unversioned
     * collection reference. Dagger fills this field after construction, so it must not be used in
     * the constructor.
     */
    @Inject CollectionDependencyHelper _helper;

    private UnversionedReference<FilteredCollection> _collection;
    private boolean _isTopLevelCollection;
    private boolean _forceVisibilityCheck;

    public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection,
                                          boolean isTopLevelCollection, boolean forceVisibilityCheck)
    {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
        _forceVisibilityCheck = forceVisibilityCheck;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Search collections are skipped entirely. No update is fetched, the reference is not
        // marked completed and nothing is persisted.
        if (!_collection.getCurrent().isSearch())
        {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_collection.getCurrent()));

            //Get latest version and descriptor for the specific collection
            CollectionDescriptor desc = (CollectionDescriptor)getLatestVersion();

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_collection.getCurrent()));

            // Unlike the base operation, a null descriptor is a failure here, not a case of "no
            // new version".
            if (desc == null)
            {
                throw new Throwable("Get latest version did not produce a new descriptor.");
            }

            /*
            * Don't re-query visibility if:
            *   1. A visibility check is not forced
            *   2. The latest entity is the same version as the new descriptor
            *   3. The visibility expiration time has not passed yet
            *   4. The reference is not flagged for force or try auto update
            * In that case the previous visibility data is reused, if there is any
             */
            if (!_forceVisibilityCheck && _collection.getLatest().getEdsCollection().isSame(desc) &&
                _collection.getVisibilityExpireTimestamp() > System.currentTimeMillis() &&
                !_collection.shouldForceAutoUpdate() &&
                !_collection.shouldTryAutoUpdate())
            {
                // When the latest entity has no filtered data, the visibility response stays null.
                // processDependencies then passes true as its last argument.
                FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
                if (previousData != null)
                {
                    desc.contentVisibilityResponse = new ContentVisibilityResponse();
                    desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                    desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
                }
            }
            else
            {
                //Query visibility for contents of the newly built descriptor
                desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);
                // A null response leaves the previous expiry in place. The reuse branch never
                // moves the expiry either.
                if (desc.contentVisibilityResponse != null)
                {
                    // Expiry is timestamp plus duration, compared against
                    // System.currentTimeMillis. For example, a timestamp of 1000 and a duration of
                    // 500 gives 1500.
                    _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
                }
            }

            //Only process dependencies if we don't already have exactly the same version
            if (!_entityFactory.hasFilteredCollection(desc))
            {
                processDependencies(desc);
            }

            // Dependencies are processed before the entity is created. The entity is persisted
            // before the reference points at it and is itself persisted.
            FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
            latestEntity.persist();
            _collection.setLatest(latestEntity);
            _collection.setUpdateCompleted();
            _collection.persist();

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_collection.getCurrent()));
        }
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        CollectionDescriptor cd = (CollectionDescriptor) newDesc;
        // The last flag is true when no visibility map is available, either because there is no
        // response or because its map is null.
        _helper.updateDependencies((CollectionDescriptor)newDesc, _isTopLevelCollection, cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

    @Override
    public String getThreadDescription()
    {
        return _collection.toString();
    }
}
