/*
 * Stores one content element's place in a collection as an OrmLite row: its chunk, index, sort
 * value, card template and scroll position. The parent collection and the card template are loaded
 * lazily on first access, each once behind an atomic flag and its type's DATABASE_LOCK. The
 * content element and its unversioned reference are loaded lazily behind null checks. The
 * element's own fields are guarded by a read/write lock, and setters that change stored fields
 * clear _persisted so that the next persist writes the row, while _unpersisted blocks writing.
 * postConstruct must run after injection to create the change signal that setScrollPosition,
 * setReady and setPaywallShown dispatch on, and operation bookkeeping is handed to an
 * OperationOwnerDelegate.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.Card;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.ScrollPosition;
import com.quaroria.jones.model.enums.EntityType;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationOwner;
import com.quaroria.jones.operation.OperationOwnerDelegate;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Instances of this class place a {@link ContentElement} at a chunk and index
 * within a {@link Collection} ({@code _collection}), with an optional
 * {@link CardTemplate} ({@code _cardTemplate}).
 */
@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {

    /**
     * Filled by the static injection adapter; getDao needs it on its first call.
     */
    @Inject static PersistenceManager _persistenceManager;
    static Dao<CollectionElement, Integer> _dao = null;
    /**
     * Shared monitor around the DAO write in persist and the delete in unpersist.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Creates the DAO through the injected PersistenceManager on first use and caches it; if
     * creation throws, the cache stays null and the next call tries again.
     */
    public static Dao<CollectionElement, Integer> getDao() throws SQLException {
        if(_dao == null){
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }
        return _dao;
    }

    // No-argument constructor for OrmLite
    CollectionElement(){
        // Rows read by OrmLite already match the database, so they start as persisted and persist
        // writes nothing until a setter clears the flag.
        _persisted.set(true);
    }

    /**
     * Constructor for CollectionElement.
     * @param collection the collection this join element belongs to.
     * @param contentElement the ContentElement from which to switch on the type to
     *                       determine the entity type for this object
     * @param chunkId the chunk Id within the Collection.
     * @param index the index of the element within the chunk.
     * @param sortValue the String based sort value within the Collection.
     * @param cardTemplate the CardTemplate for this element.
     * @param persisted whether this element may be written to the database.
     */
    public CollectionElement(Collection collection,
                             ContentElement<?> contentElement,
                             int chunkId,
                             int index,
                             String sortValue,
                             CardTemplate cardTemplate,
                             boolean persisted) {
        _collection = collection;
        _versionedContentElement = contentElement;
        _contentElementIdentifier = getIdentifier(contentElement);
        // The type chosen here is what isVersioned later switches on, and its name is used to
        // re-query the element.
        _contentElementType = EntityType.parse(contentElement);
        _chunkId = chunkId;
        _index = index;
        _sortValue = sortValue;
        _cardTemplate = cardTemplate;
        // The collection and template passed in are full objects, not id-only stubs, so the lazy
        // loads in getCollection and getCardTemplate are skipped.
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        // elements not flagged as persisted are never written to the database
        _unpersisted.set(persisted ? false : true);
        // A sideloaded element is returned by getContentElement ahead of any lookup and makes
        // isTopLevelCollection false.
        if(contentElement.isSideloaded()) _sideloadedContentElement = contentElement;
    }

    @Override
    public boolean shouldPostConstruct() {
        // True until postConstruct has run once.
        return !_hasPostConstructed;
    }

    /**
     * Articles and banners are keyed by getId and collections by getEntityId; any other type
     * yields a null identifier.
     */
    private String getIdentifier(ContentElement contentElement){
        return contentElement instanceof Article   ? contentElement.getId()        :
               contentElement instanceof Banner    ? contentElement.getId()        :
               contentElement instanceof Collection? contentElement.getEntityId() :
                                                     null;
    }

    /**
     * Assigned by OrmLite when the row is first created, and zero before that.
     */
    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * Only the collection id is stored, so a loaded row holds an id-only Collection until
     * getCollection fetches it; collection, chunk and index together must be unique.
     */
    @DatabaseField(foreign = true, columnName = "collectionId",
                   uniqueCombo = true, indexName = "contentQueryIndex")
    private Collection _collection;

    /**
     * Part of the query index but not of the unique combination, so one content element may sit at
     * several positions.
     */
    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    /**
     * The {@link UnversionedReference} associated with the {@link
     *  ContentElement} this points to.
     */
    private UnversionedReference<ContentElement> _unversionedContentElement = null;
    /**
     * Not a column: set by the constructor, or filled by the first getContentElement call for
     * versioned types.
     */
    private ContentElement<?> _versionedContentElement = null;

    @DatabaseField(columnName = "chunkId", uniqueCombo = true, indexName = "contentQueryIndex")
    private int _chunkId; //chunk offset within the collection

    /**
     * Together with collection and chunk this must be unique, so two elements in one chunk cannot
     * share an index.
     */
    @DatabaseField(columnName = "index", uniqueCombo = true, indexName = "contentQueryIndex")
    private int _index; //index within the chunk


    /**
     * Written with Java serialization, so ScrollPosition must stay serializable and readable from
     * rows already stored.
     */
    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;

    /**
     * The card template used to render this element's card,
     * loaded lazily from the database.
     */
    @DatabaseField(foreign = true, columnName = "cardTemplateId")
    private CardTemplate _cardTemplate;

    /**
     * Not a column, so elements read from the database also start false and need postConstruct.
     */
    private boolean _hasPostConstructed = false;

    /*
     * Locks guarding this element's state and the signal
     * for property changes.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * Null until postConstruct creates it, so the dispatching setters need postConstruct to have
     * run.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    private Card _card = null;
    /**
     * Holds the current state-changing operation; registration and completion reach it under the
     * write lock.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    /**
     * True while the stored row matches the fields; persist writes only once a setter or a failed
     * write has cleared it.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Also set by unpersist after the row is deleted, after which persist no longer writes.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Not columns; changes to these flags are reported through the change signal.
     */
    private boolean _isReady = false;
    private boolean _isPaywallShown = false;
    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * postConstruct reads _entityFactory and _signalFactory, so member injection must happen
     * first.
     */
    @Inject EntityFactory _entityFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;

    /**
     * An element with neither a parent collection nor a sideloaded element counts as top level.
     */
    public boolean isTopLevelCollection(){
        return _collection == null && _sideloadedContentElement == null;
    }

    /**
     * The first call swaps the id-only collection for the full row. The flag is set before the
     * query, so a failed load is logged and not retried, and the stub is kept.
     */
    public Collection getCollection() {
        synchronized (_hasLoadedCollection) {
            if(!_hasLoadedCollection.getAndSet(true) && _collection != null){
                synchronized (Collection.DATABASE_LOCK){
                    try {
                        _collection = Collection.getDao().queryForId(_collection.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _collection;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Order: the sideloaded element first; then for versioned types the cached element, or one
     * queried by identifier and type name; otherwise the current value of the unversioned
     * reference. SQL failures are logged and yield null.
     */
    public ContentElement<?> getContentElement() {
        if(_sideloadedContentElement != null) return _sideloadedContentElement;
        _readLock.lock();
        try {
            if(isVersioned()){
                if(_versionedContentElement == null){
                    // Cached so later calls skip the query.
                    _versionedContentElement = ContentElement
                            .queryById(_contentElementIdentifier, _contentElementType.toString());
                }
                return _versionedContentElement;
            }else{
                return getUnversionedReference().getCurrent();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
            return null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Filtered collections and views are unversioned and resolved through an UnversionedReference,
     * and a view also logs a warning; every other type is versioned.
     */
    public boolean isVersioned(){
        _readLock.lock();
        try {
            switch (_contentElementType){
                case FILTERED_COLLECTION: return false;
                case VIEW: {
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                    return false;
                }
                default: return true;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Moving the element marks it dirty, so the next persist writes the new chunk.
     */
    public void setChunkId(int chunkId) {
        _writeLock.lock();
        try {
            _chunkId = chunkId;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public int getChunkId() {
        _readLock.lock();
        try {
            return _chunkId;
        } finally {
            _readLock.unlock();
        }
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Marks the row dirty like setChunkId; the new index must not clash with another element in
     * the same collection and chunk when written.
     */
    public void setIndex(int index) {
        _writeLock.lock();
        try {
            _index = index;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Only banners are not viewable; a null content element counts as viewable, because null is
     * not an instance of Banner.
     */
    public boolean isViewable() {
        return !(getContentElement() instanceof Banner);
    }

    public int getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSortValue() {
        _readLock.lock();
        try {
            return _sortValue;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Same one-shot pattern as getCollection: under CardTemplate.DATABASE_LOCK the id-only
     * template is replaced by the full row, and a failure leaves the stub in place.
     */
    public CardTemplate getCardTemplate() {
        synchronized (_hasLoadedCardTemplate) {
            if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null){
                synchronized (CardTemplate.DATABASE_LOCK){
                    try {
                        _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns null before postConstruct has run.
     */
    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Loads the reference by content identifier under UnversionedReference.DATABASE_LOCK; on an
     * error or a missing row it stays null, and the lookup is repeated on the next call.
     */
    public UnversionedReference<ContentElement> getUnversionedReference(){
        if(_unversionedContentElement == null){
            try {
                synchronized (UnversionedReference.DATABASE_LOCK){
                    _unversionedContentElement = UnversionedReference
                            .getDao().queryForId(_contentElementIdentifier);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
            }
        }
        return _unversionedContentElement;
    }

    /**
     * Runs persist on the background executor; a failure is only logged, and the element stays
     * dirty because persist resets the flag on error.
     */
    public void backgroundPersist(){
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    /**
     * Sets the scroll position and dispatches a change when forced or when
     * the interval or window indexes differ.
     */
    public void setScrollPosition(ScrollPosition scrollPosition,
                                  NavigationController.ScrollDescriptor descriptor,
                                  boolean forceSignalDispatch) {
        // Starts from the caller's force flag. Unequal positions also force a dispatch only when
        // equalsIntervalIndexWindow fails; otherwise the new value is stored and marked dirty
        // without a signal.
        boolean requiresDispatch = forceSignalDispatch;
        _writeLock.lock();
        // Captured after taking the write lock, so the dispatched change reports the value that
        // was replaced.
        ScrollPosition oldScrollPosition = _scrollPosition;
        try {
            if(_scrollPosition == null && scrollPosition == null) {
                //do nothing
            } else if (_scrollPosition != null && scrollPosition != null) {
                //set it if they are different
                if(!_scrollPosition.equals(scrollPosition)) {
                    //if the interval or window indexes are different,
                    //notify the views that the instance has changed
                    if(!_scrollPosition.equalsIntervalIndexWindow(scrollPosition)) {
                        requiresDispatch |= true;
                    }
                    _scrollPosition = scrollPosition;
                    _persisted.set(false);
                }
            } else {
                // Exactly one side is null here: the new value, possibly null, replaces the old
                // one and the row becomes dirty.
                _scrollPosition = scrollPosition;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        // Runs after the lock is released; a forced dispatch fires even when old and new positions
        // are equal.
        if(requiresDispatch){
            _changedSignal.dispatch(PropertyChange.createList(
                    this, "scrollPosition", oldScrollPosition, scrollPosition, descriptor));
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Dispatches only when the value flips, with the old value captured before the assignment; for
     * example, setReady(true) twice sends one change.
     */
    public void setReady(boolean isReady) {
        List<PropertyChange<CollectionElement>> changeList = null;
        if(isReady != _isReady) {
            changeList = PropertyChange.createList(
                    this, "isReady", _isReady, isReady);
            _isReady = isReady;
        }
        if(changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isReady() {
        return _isReady;
    }

    /**
     * Same flip-only dispatch as setReady, for the paywall flag.
     */
    public void setPaywallShown(boolean isPaywallShown) {
        List<PropertyChange<CollectionElement>> changeList = null;
        if(isPaywallShown != _isPaywallShown) {
            changeList = PropertyChange.createList(
                    this, "isPaywallShown", _isPaywallShown, isPaywallShown);
            _isPaywallShown = isPaywallShown;
        }
        if(changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isPaywallShown() {
        return _isPaywallShown;
    }

    /**
     * Versioned elements always return false; unversioned ones defer to their reference.
     */
    public boolean canUpdate(){
        return isVersioned() ? false : getUnversionedReference().canUpdate();
    }

    /**
     * Creates the change signal; for an element built from a live content element of an
     * unversioned type, it also gets or creates the UnversionedReference through the entity
     * factory. Rows loaded from the database hold no live element, so their reference is loaded
     * lazily instead.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        if(_versionedContentElement != null) {
            if(!isVersioned()){
                _unversionedContentElement = _entityFactory
                        .getOrCreateUnversionedReference(_versionedContentElement.getEntityId(),
                                _versionedContentElement);
            }
        }
    }

    /**
     * Elements of a search collection are never written or deleted; elements with no collection go
     * through the normal checks.
     */
    private boolean shouldPersist(){
        return _collection == null || !_collection.isSearch();
    }

    /**
     * Writes only when the row is dirty and not unpersisted. The dirty flag is claimed atomically,
     * so concurrent callers write once, and it is restored on failure so a later call retries; for
     * example, after setIndex(3) the first persist writes and a second one does nothing.
     */
    public void persist() throws SQLException {
        if(shouldPersist()){
            // The read lock keeps setters, which need the write lock, from changing fields while
            // the row is written.
            _readLock.lock();
            try {
                if(!_persisted.getAndSet(true) && !_unpersisted.get()){
                    synchronized (DATABASE_LOCK){
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException e) {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    /**
     * Deletes the row at most once, and an element constructed with persisted false is never
     * deleted here. _persisted is set only after the delete returns.
     */
    public void unpersist() throws SQLException {
        if(shouldPersist()){
            _writeLock.lock();
            try {
                if(!_unpersisted.getAndSet(true)){
                    synchronized (DATABASE_LOCK){
                        getDao().delete(this);
                    }
                    _persisted.set(true);
                }
            }
            finally {
                _writeLock.unlock();
            }
        }
    }

    //////////////////////////
    // OperationOwner API
    //////////////////////////
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        // Registration and completion take the write lock, so they cannot overlap readers of the
        // element's fields.
        _writeLock.lock();
        try {
            _operationOwnerDelegate.registerOperation(operation);
        }finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.operationComplete(operation);
        }finally {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

}
