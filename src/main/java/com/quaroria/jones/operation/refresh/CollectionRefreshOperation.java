/*
 * Refreshes a collection through the entity refresh flow and, once the new descriptor arrives,
 * hands it to the injected dependency helper before the base class updates or versions the entity.
 * The helper field is filled by member injection, which must happen before doWork runs.
 */
package com.quaroria.jones.operation.refresh;

import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation {

    // --------------------------------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------------------------------

    private final Collection _collection;

    /**
     * Set by member injection; processDependencies uses it without a null check.
     */
    @Inject CollectionDependencyHelper _helper;

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------

    public CollectionRefreshOperation(Collection collection) {
        super(collection);

        _collection = collection;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {

        CollectionDescriptor cd = (CollectionDescriptor) newDesc;
        // The last argument is true when the descriptor carries no content visibility map, either
        // because the response itself or its map is null.
        _helper.updateDependencies((CollectionDescriptor) newDesc, false, cd.contentVisibilityResponse == null ||
                cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

}
