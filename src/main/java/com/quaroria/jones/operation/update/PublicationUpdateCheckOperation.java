package com.quaroria.jones.operation.update;

import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.PublicationDescriptor;

/**
 * Operation to update the latest version of a publication from EDS.
 * 
 */
public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation 
{

    /**
     * Updates a publication. Its top-level collection is treated as a dependency that must be
     * current before the publication's new version is created.
     */
    private UnversionedReference<Publication> _publication;

    public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity)
    {
        super(entity);
        _publication = entity;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        PublicationDescriptor desc = (PublicationDescriptor)newDesc;
        //Get the top level collection descriptor
        CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
        // A publication with no top-level collection fails the whole update.
        if (topLevelContentDescriptor == null) {
            throw new Exception("No top level collection in the publication descriptor");
        }
        
        //Get or create the top level collection and its reference
        Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
        // The reference is keyed by the collection's entity id, so repeated updates reuse one
        // reference.
        UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);
        
        //Update the reference if the publication is currently different
        if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId())) {
           
            // This runs only when the current publication points at a different top-level
            // collection. A shell has no real current version, so it gets a full refresh.
            if (reference.getCurrent().isShell()) {
                //If the reference is a shell, then we have no current, so we should do a full refresh of the reference
                reference.getCurrent().refresh().waitForCompletion();
            } else {
                //If the reference has a current, then we should just check if there is a new version in EDS
                reference.checkForUpdate(true, false).waitForCompletion();
            }
        }
    }
}
