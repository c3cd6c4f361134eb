/*
 * Wraps an unfiltered Collection and a FilteredCollectionData record so that one collection can be
 * seen through a visibility map. Most metadata, entitlement, purchase and loading calls pass
 * straight through to the wrapped collection. Pin state, download flags, storage paths and last
 * access time live here under the inherited read/write locks and are copied from the data record
 * at construction and back to it in persist(). Setters need a valid ModificationKey and clear the
 * inherited _persisted flag only on a real change. Element chunks are built lazily from the
 * wrapped collection's chunks and the visibility map, and the getOrCreate...Operation methods
 * reuse a running operation of the wanted type or ask the operation factory for a new one.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.collectionview.controller.LoadAtTarget;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.PurchaseOperation;
import com.quaroria.jones.operation.RefreshEntitlementsOperation;
import com.quaroria.jones.operation.RefreshOffersOperation;
import com.quaroria.jones.operation.collection.CollectionLoadElementsOperation;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.operation.pinning.ClearPinFlagsOperation;
import com.quaroria.jones.operation.pinning.PinCollectionPagedChunksOperation;
import com.quaroria.jones.operation.pinning.SetPinInProgressOperation;
import com.quaroria.jones.operation.pinning.SetPinnedOperation;
import com.quaroria.jones.operation.pinning.SetPinnedWithErrorOperation;
import com.quaroria.jones.operation.pinning.UnpinCollectionOperation;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A Collection that wraps an unfiltered collection and exposes its elements filtered by a visibility map
 */
public class FilteredCollection extends Collection implements Purgeable
{
    // Pin state
    public enum PinState
    {
        /**
         * setPinState stores exactly one of these masks as the whole value, and isPinStateSet
         * compares against one mask by equality.
         */
        NONE(0x0),
        PIN_IN_PROGRESS(0x1),
        PINNED(0x2),
        PINNED_WITH_ERROR(0x4);

        public final int mask;

        PinState(int mask)
        {
            this.mask = mask;
        }
    }

    public enum DownloadPart
    {
        /**
         * Masks tested against _downloadFlags. NOTHING is zero, so a bit-and cannot test it, and
         * isDownloaded treats it as "no flag set".
         */
        NOTHING(0x0),
        DOWNLOAD_INITIATED(0x1),
        BROWSE_PAGE(0x2),
        PURGE_IN_PROGRESS(0x4);


        public final int mask;

        DownloadPart(int mask)
        {
            this.mask = mask;
        }
    }

    /**
     * Set by the members injector after the constructor returns, so it is still null while the
     * constructor runs.
     */
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Local copies of the data record's fields: loadDataFromPersistedFields fills them at
     * construction and saveDataToPersistedFields writes them back during persist().
     */
    protected String _localStorageId;
    protected long _lastAccessedTime;
    protected int _pinState;
    protected File _root;
    protected File _tempRoot;
    /**
     * Holds DownloadPart masks; isDownloaded reads it and setDownloaded replaces it.
     */
    protected int _downloadFlags;

    private final FilteredCollectionData _filteredCollectionData;
    private Collection _unfilteredCollection = null;
    /**
     * Guards only the find-or-create step of the operation getters and is separate from the
     * inherited read/write locks.
     */
    private final Object _operationLock = new Object();
    /**
     * Built on the first getChunks() call and rebuilt when sideloaded elements are set.
     */
    private FilteredCollectionChunks _filteredChunks;

    public FilteredCollection(Collection c, FilteredCollectionData f)
    {
        super();
        _unfilteredCollection = c;
        _filteredCollectionData = f;
        // Reads the persisted fields, including _id, from the data record right away, so the
        // record must be non-null. Injection and postConstruct happen after this.
        loadDataFromPersistedFields();
    }

    /**
     * Builds the id of the FilteredCollection for the given descriptor
     */
    public static String generateId(CollectionDescriptor cd)
    {
        // Example: selfHref "/c/1" with hash "ab" gives "FilteredCollection::::/c/1::::ab".
        // Without a visibility response the last part is "NO_HASH", so one unfiltered collection
        // can have a separate wrapper per visibility hash.
        return "FilteredCollection" + "::::" +
               cd.selfHref + "::::" +
               ((cd.contentVisibilityResponse == null) ? "NO_HASH" : cd.contentVisibilityResponse.hash);
    }

    public Collection getEdsCollection()
    {
        return _unfilteredCollection;
    }

    public FilteredCollectionData getFilteredCollectionData()
    {
        return _filteredCollectionData;
    }

    public boolean isVisible()
    {
        HashMap<String,Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();
        // Visible when there is no map, when the map has no entry for the entity id (taken from
        // the wrapped collection), or when the entry is true. Only an explicit false hides it.
        return ((visibilityMap == null || !visibilityMap.containsKey(getEntityId())) || visibilityMap.get(getEntityId()));
    }

    public String getLocalStorageId()
    {
        // The getters below read under the inherited read lock so they never overlap a setter that
        // holds the write lock.
        _readLock.lock();
        try
        {
            return _localStorageId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public File getTempRoot()
    {
        _readLock.lock();
        try
        {
            return _tempRoot;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public File getRoot()
    {
        _readLock.lock();
        try
        {
            return _root;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime)
    {
        // A caller without the matching key fails here, before any lock is taken or state is
        // touched.
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            // Only a real change clears _persisted, so persist() skips the data-record write when
            // nothing changed.
            if (_lastAccessedTime != lastAccessedTime)
            {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public long getLastAccessedTime()
    {
        _readLock.lock();
        try
        {
            return _lastAccessedTime;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isDownloaded(DownloadPart... parts)
    {
        _readLock.lock();
        try
        {
            // An empty argument list is rejected instead of being read as a vacuous true.
            if (parts.length == 0)
            {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            // Every listed part must hold, and the first failing part returns false. Example: with
            // flags 0x3, (DOWNLOAD_INITIATED, BROWSE_PAGE) gives true and (PURGE_IN_PROGRESS)
            // gives false.
            for (DownloadPart part : parts)
            {
                switch (part)
                {
                    // NOTHING returns false at once when any flag is set. Otherwise checking moves
                    // on to the next part.
                    case NOTHING:
                        if (_downloadFlags != 0)
                        {
                            return false;
                        }
                        break;

                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & part.mask) == 0)
                        {
                            return false;
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);

                }
            }

            return true;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setDownloaded(ModificationKey modificationKey, DownloadPart... parts)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            // Kept so the flag value after the loop can be compared with the value before it.
            int preUpdate = _downloadFlags;
            // Each part replaces the whole flag value rather than adding its bit, so the result is
            // the mask of the last part. Example: (DOWNLOAD_INITIATED, BROWSE_PAGE) leaves 0x2,
            // and NOTHING sets 0.
            for (DownloadPart part : parts)
            {
                switch (part)
                {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        _downloadFlags = part.mask;
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }

            // _persisted is cleared only when the final value differs from the starting one, so
            // setting the same part again does not force a write.
            if (preUpdate != _downloadFlags)
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public boolean isPinStateSet(PinState pinState)
    {
        _readLock.lock();
        try
        {
            // This is an exact match, not a bit test: the stored value must equal the mask, so
            // NONE is true only when the value is 0.
            return (_pinState == pinState.mask);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setPinState(ModificationKey modificationKey, Object caller, PinState pinState)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Changes are collected under the write lock and dispatched after it is released, so
        // listeners never run while this object's lock is held.
        List<PropertyChange<Collection>> changes = new ArrayList<>();
        _writeLock.lock();
        try
        {
            int preUpdate = _pinState;
            _pinState = pinState.mask;

            if (preUpdate != _pinState)
            {
                // The event carries the old and new mask integers, with the caller given as its
                // source.
                changes.add(new PropertyChange<>(this, "pinState", preUpdate, _pinState, caller));
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        if (!changes.isEmpty())
        {
            _changedSignal.dispatch(changes);
        }
    }

    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation()
    {
        // Access to the operations hash and operation creation must be atomic.  Only one thread can protect against
        // the other creating a duplicate Operation.
        synchronized (_operationLock)
        {
            // The operations map comes from the superclass. Only the runtime type is compared, and
            // the first match in iteration order is returned.
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof SetPinInProgressOperation)
                {
                    // We already have an operation for this collection
                    return (SetPinInProgressOperation)operation;
                }
            }

            // Otherwise, we need to use the factory to create a new operation
            return _operationFactory.createSetCollectionPinInProgressOperation(this);
        }
    }

    public SetPinnedOperation getOrCreateSetPinnedOperation()
    {
        // Access to the operations hash and operation creation must be atomic.  Only one thread can protect against
        // the other creating a duplicate Operation.
        synchronized (_operationLock)
        {
            // Same find-or-create pattern as the pin-in-progress getter, here for the pinned
            // operation.
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof SetPinnedOperation)
                {
                    // We already have an operation for this collection
                    return (SetPinnedOperation)operation;
                }
            }

            // Otherwise, we need to use the factory to create a new operation
            return _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation()
    {
        // Access to the operations hash and operation creation must be atomic.  Only one thread can protect against
        // the other creating a duplicate Operation.
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof SetPinnedWithErrorOperation)
                {
                    // We already have an operation for this collection
                    return (SetPinnedWithErrorOperation)operation;
                }
            }

            // Otherwise, we need to use the factory to create a new operation
            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation()
    {
        // Access to the operations hash and operation creation must be atomic.  Only one thread can protect against
        // the other creating a duplicate Operation.
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof ClearPinFlagsOperation)
                {
                    // We already have an operation for this collection
                    return (ClearPinFlagsOperation)operation;
                }
            }

            // Otherwise, we need to use the factory to create a new operation
            return _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    /**
     * Same find-or-create pattern, for paging through and pinning the chunks of this collection.
     */
    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation()
    {
        // Access to the operations hash and operation creation must be atomic.  Only one thread can protect against
        // the other creating a duplicate Operation.
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof PinCollectionPagedChunksOperation)
                {
                    // We already have an operation for this collection
                    return (PinCollectionPagedChunksOperation)operation;
                }
            }

            // Otherwise, we need to use the factory to create a new operation
            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }


    /**
     * Same find-or-create pattern, for removing the pin.
     */
    public UnpinCollectionOperation getOrCreateUnpinOperation()
    {
        // Access to the operations hash and operation creation must be atomic.  Only one thread can protect against
        // the other creating a duplicate Operation.
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof UnpinCollectionOperation)
                {
                    // We already have an operation for this collection
                    return (UnpinCollectionOperation)operation;
                }
            }

            // Otherwise, we need to use the factory to create a new operation
            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }

    // DpsEntity
    @Override
    public String getId()
    {
        // _id comes from the data record's collection id, not from the wrapped collection, so
        // getId() and getEntityId() return different values.
        return _id;
    }

    @Override
    public String getType()
    {
        // The same string starts the ids built in generateId and isSame.
        return "FilteredCollection";
    }

    // EntityDeliveryServiceEntity
    @Override
    public String getSelfHref()
    {
        // The identity and metadata getters from here on answer from the wrapped collection.
        return _unfilteredCollection.getSelfHref();
    }

    @Override
    public String getEntityId()
    {
        return _unfilteredCollection.getEntityId();
    }

    @Override
    public String getLatestVersionHref()
    {
        return _unfilteredCollection.getLatestVersionHref();
    }

    @Override
    public String getName()
    {
        return _unfilteredCollection.getName();
    }

    @Override
    public String getVersion()
    {
        return _unfilteredCollection.getVersion();
    }

    @Override
    public Date getPublished()
    {
        return _unfilteredCollection.getPublished();
    }

    @Override
    public Date getCreated()
    {
        return _unfilteredCollection.getCreated();
    }

    @Override
    public Date getModified()
    {
        return _unfilteredCollection.getModified();
    }

    @Override
    public Boolean isShell()
    {
        return _unfilteredCollection.isShell();
    }

    @Override
    public boolean isSideloaded()
    {
        return _unfilteredCollection.isSideloaded();
    }

    @Override
    public UnversionedReference<Publication> getPublication()
    {
        return _unfilteredCollection.getPublication();
    }

    // Persistable
    @Override
    public void persist() throws SQLException
    {
        // Search collections are not persisted at all, neither the wrapped collection nor this
        // wrapper's data record.
        if (!_unfilteredCollection.isSearch())
        {
            // The wrapped collection is persisted on every call, whatever this wrapper's own flag
            // says.
            _unfilteredCollection.persist();
            // compareAndSet marks the data as persisted before writing, so only one caller copies
            // the fields and persists the record. If the write throws, the flag stays true and
            // nothing is written again until a setter clears it.
            if (_persisted.compareAndSet(false, true))
            {
                saveDataToPersistedFields();
                _filteredCollectionData.persist();
            }
        }
    }

    // Collection
    @Override
    public boolean isSimilar(EntityDescriptor entityDescriptor) { return isSame(entityDescriptor); }

    @Override
    public boolean isSame(EntityDescriptor entityDescriptor)
    {
        // The cast is unchecked, so the descriptor must be a CollectionDescriptor. The id is
        // rebuilt as in generateId, but the hash is chosen by isFilterable() rather than by a null
        // check.
        CollectionDescriptor descriptor = (CollectionDescriptor) entityDescriptor;
        String otherId = getType() + "::::" +
                descriptor.selfHref + "::::" +
                (descriptor.isFilterable() ? descriptor.contentVisibilityResponse.hash : "NO_HASH");
        // Example: an id built from "/c/1" and hash "ab" matches only a descriptor with that
        // selfHref whose isFilterable() is true and whose hash is "ab".
        return getId().equals(otherId);
    }

    @Override
    public String getTitle()
    {
        return _unfilteredCollection.getTitle();
    }

    @Override
    public String getShortTitle()
    {
        return _unfilteredCollection.getShortTitle();
    }

    @Override
    public String getAbstract()
    {
        return _unfilteredCollection.getAbstract();
    }

    @Override
    public String getShortAbstract()
    {
        return _unfilteredCollection.getShortAbstract();
    }

    @Override
    public String getCategory()
    {
        return _unfilteredCollection.getCategory();
    }

    @Override
    public String getDepartment()
    {
        return _unfilteredCollection.getDepartment();
    }

    @Override
    public String getAuthor()
    {
        return _unfilteredCollection.getAuthor();
    }

    @Override
    public String getAuthorUrl()
    {
        return _unfilteredCollection.getAuthorUrl();
    }

    @Override
    public boolean isAd()
    {
        return _unfilteredCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref()
    {
        return _unfilteredCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl()
    {
        return _unfilteredCollection.getSocialSharingUrl();
    }

    @Override
    public List<String> getProductIds()
    {
        return _unfilteredCollection.getProductIds();
    }

    @Override
    public boolean isEntitled()
    {
        return _unfilteredCollection.isEntitled();
    }

    @Override
    public boolean isEntitled(boolean checkSubscription)
    {
        return _unfilteredCollection.isEntitled(checkSubscription);
    }

    @Override
    public boolean hasEntitlement()
    {
        return _unfilteredCollection.hasEntitlement();
    }

    @Override
    public RefreshEntitlementsOperation refreshEntitlements()
    {
        return _unfilteredCollection.refreshEntitlements();
    }

    @Override
    public RefreshOffersOperation refreshOffers()
    {
        return _unfilteredCollection.refreshOffers();
    }

    @Override
    public PurchaseOperation purchase(String productIdentifier, DpsActivity activity)
    {
        return _unfilteredCollection.purchase(productIdentifier, activity);
    }

    @Override
    public boolean isSearch()
    {
        return _unfilteredCollection.isSearch();
    }

    @Override
    public String getSearchKeyword()
    {
        return _unfilteredCollection.getSearchKeyword();
    }

    @Override
    public EntityRefreshOperation refresh()
    {
        return _unfilteredCollection.refresh();
    }

    /**
     * The wrapped collection applies the update and builds the change list. This object
     * re-dispatches that list on its own signal only when suppressChangeSignal is false.
     */
    public List<PropertyChange<Collection>> updateWith(ModificationKey modificationKey, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal)
    {
        // The wrapped collection receives the same suppress flag, so it decides on its own whether
        // it dispatches the list on its own signal.
        List<PropertyChange<Collection>> changes = _unfilteredCollection.updateWith(modificationKey, caller, descriptor, suppressChangeSignal);

        if (!changes.isEmpty() && !suppressChangeSignal)
        {
            _changedSignal.dispatch(changes);
        }
        // The list is returned whether or not it was dispatched here.
        return changes;
    }

    @Override
    public EntityDescriptor jsonToDescriptor (InputStream inputStream) throws EntityDeliveryServiceParserException
    {
        return _unfilteredCollection.jsonToDescriptor(inputStream);
    }

    public void postConstruct()
    {
        _hasPostConstructed = true;
        // Creates this wrapper's own change signal, which setPinState and updateWith later
        // dispatch on.
        _changedSignal = _signalFactory.createSignal();

        //  Add to cache
        try
        {
            // The wrapper is registered under FilteredCollection.class and its own id. A
            // SQLException from getDao() or getObjectCache() is only logged, and setup continues
            // without the cache entry.
            ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
            objectCache.silentPut(FilteredCollection.class, getId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        // Runs whether or not the cache step succeeded.
        createElementAddedSignal();
    }

    @Override
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk pagedChunk, ISignalingPagedChunk.LoadMoreOption loadMoreOption)
    {
        return _unfilteredCollection.loadMoreElements(pagedChunk, loadMoreOption);
    }

    @Override
    public CollectionLoadElementsOperation loadAtAsync(Collection requestingCollection, LoadAtTarget loadAtTarget)
    {
        // The wrapped collection always receives this wrapper as the requesting collection,
        // whatever argument was passed in.
        return _unfilteredCollection.loadAtAsync(this, loadAtTarget);
    }

    @Override
    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable
    {
        // Synchronous loading goes through the filtered chunks, so getChunks() builds them first
        // if needed.
        getChunks().loadAt(loadAtTarget);
    }

    @Override
    public void setSideloadedCollectionElements(List<CollectionElement> collectionElements)
    {
        _unfilteredCollection.setSideloadedCollectionElements(collectionElements);
        // Rebuilt at once from the chunk list that the wrapped collection returns after the
        // change. The cast requires that list to be a CollectionChunks.
        _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks)_unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
    }

    @Override
    public IChunkList getChunks()
    {
        _readLock.lock();
        try
        {
            // Created on first access from the wrapped collection's chunks, the current visibility
            // map and the signal factory. Later calls return the same object until
            // setSideloadedCollectionElements replaces it.
            if (_filteredChunks == null)
            {
                _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks)_unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
            }
            return _filteredChunks;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Collection.OpenTo getOpenTo()
    {
        return _unfilteredCollection.getOpenTo();
    }

    public boolean isPinnable()
    {
        return _unfilteredCollection.isPinnable();
    }

    public boolean isHorizontalNavigationEnabled()
    {
        return _unfilteredCollection.isHorizontalNavigationEnabled();
    }

    public Collection.ReadingPosition getReadingPosition()
    {
        return _unfilteredCollection.getReadingPosition();
    }

    public String getFindElementHref()
    {
        return _unfilteredCollection.getFindElementHref();
    }

    public DynamicSizedImageHref getDynamicBackgroundHref()
    {
        return _unfilteredCollection.getDynamicBackgroundHref();
    }

    public String getBackgroundHref()
    {
        return _unfilteredCollection.getBackgroundHref();
    }

    public Layout getLayout()
    {
        return _unfilteredCollection.getLayout();
    }

    public boolean isDistilled()
    {
        return _unfilteredCollection.isDistilled();
    }

    public HashMap<String, String> getRestrictedContentMetadataMap()
    {
        return _unfilteredCollection.getRestrictedContentMetadataMap();
    }

    public int incrementViewCount()
    {
        // Delegates, so the count is kept by the wrapped collection, not by this wrapper.
        return _unfilteredCollection.incrementViewCount();
    }

    public boolean hasFilteredCollection(String id)
    {
        return _unfilteredCollection.hasFilteredCollection(id);
    }

    public FilteredCollection getOrCreateFilteredCollection(String id)
    {
        // Wrappers do not nest: all three overloads log an error and return null, so callers must
        // handle a null result.
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor descriptor)
    {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data)
    {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    private void saveDataToPersistedFields()
    {
        // Copies the six local fields into the data record. persist() calls this just before
        // persisting the record.
        _filteredCollectionData.setLocalStorageId(_localStorageId);
        _filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
        _filteredCollectionData.setPinState(_pinState);
        _filteredCollectionData.setRoot(_root);
        _filteredCollectionData.setTempRoot(_tempRoot);
        _filteredCollectionData.setDownloadFlags(_downloadFlags);
    }

    private void loadDataFromPersistedFields()
    {
        // Also sets the inherited _id, so getId() and isSame() depend on the record's collection
        // id.
        _id = _filteredCollectionData.getCollectionId();
        _localStorageId = _filteredCollectionData.getLocalStorageId();
        _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
        _pinState = _filteredCollectionData.getPinState();
        _root = _filteredCollectionData.getRoot();
        _tempRoot = _filteredCollectionData.getTempRoot();
        _downloadFlags = _filteredCollectionData.getDownloadFlags();
    }
}
