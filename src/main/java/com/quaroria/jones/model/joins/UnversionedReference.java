package com.quaroria.jones.model.joins;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationOwner;
import com.quaroria.jones.operation.OperationOwnerDelegate;
import com.quaroria.jones.operation.update.EntityUpdateCheckOperation;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A reference to an entity by its id that keeps track of the current version
 * used by the client and the latest known version of that entity.
 * 
 * @param <T> the type of the underlying entity.
 */
@DatabaseTable
public class UnversionedReference<T extends Entity>
    implements OperationOwner, Persistent {
    
    /**
     * Static and shared by all instances; getDao relies on it being injected first.
     */
    @Inject static PersistenceManager                             _persistenceManager;
    
    /**
     * Raw type, because one DAO serves references of every entity type keyed by entity id.
     */
    static Dao<UnversionedReference, String>           _dao               = null;
    public static final Object                              DATABASE_LOCK      = new Object();

    /**
     * Stays null until postConstruct, so update, setLatest and setUpdateCompleted throw if called
     * before it.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;
    @Inject BackgroundExecutor                                  _executor;
    @Inject OperationFactory                                    _operationFactory;
    @Inject SignalFactory                                       _signalFactory;
    
    @DatabaseField(columnName = "forceAutoUpdate")
    private boolean                                             _forceAutoUpdate   = false;
    /**
     * Not a database field, so after reload it is always false.
     */
    private boolean                                             _tryAutoVisibilityUpdate = false;
    /**
     * -1 means no expiry has been set; it is not persisted either.
     */
    private long                                                _visibilityExpireTimestamp = -1;
    
    private boolean                                       _hasPostConstructed  = false;
    protected final ReentrantReadWriteLock                      _lock                = new ReentrantReadWriteLock();
    protected final Lock                                        _readLock            = _lock.readLock();
    protected final Lock                                        _writeLock           = _lock.writeLock();
    private final AtomicBoolean                                 _hasLoadedCurrent    = new AtomicBoolean(false);
    private final AtomicBoolean                                 _hasLoadedLatest     = new AtomicBoolean(false);
    private final AtomicBoolean                                 _persisted           = new AtomicBoolean(false);
    protected final AtomicBoolean                               _unpersisted         = new AtomicBoolean(false);

    /**
     * Tracks running operations; checkForUpdate reuses one already in progress.
     */
    private final OperationOwnerDelegate                        _operationOwnerDelegate = new OperationOwnerDelegate(null);
    
    /**
     * For thread safety purposes, some modifications on this object should be
     * done in a shared locked.
     */
    protected final Object                                      _updateCheckLock   = new Object();

    /**
     * Whether or not this entity should be persisted
     */
    private final boolean _shouldPersist;

    /**
     * The entity id is the primary key, so only one reference per entity can be stored.
     */
    @DatabaseField(columnName = "entityId", id = true)
    protected String                                      _id;

    @DatabaseField(columnName = "currentVersion", foreign = true)
    private T                                                   _currentVersion;
    
    @DatabaseField(columnName = "latestVersion", foreign = true)
    private T                                                   _latestVersion;
    
    /**
     * If auto update should be attempted on the next sync.
     */
    @DatabaseField(columnName = "tryAutoUpdate")
    private boolean _tryAutoUpdate;
    
    public static Dao<UnversionedReference, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(UnversionedReference.class);
        }
        return _dao;
    }
    
    /**
     * Default constructor for ORMlite use only! Call with a parameter instead!
     */
    UnversionedReference() {
        // Rows from the database count as persisted; _shouldPersist is true because search
        // collections are never stored.
        _persisted.set(true);
        _shouldPersist = true;
    }
    
    /**
     * Constructs a new {@code UnversionedReference}. References whose current version
     * is a search {@code Collection} are not persisted.
     */
    public UnversionedReference(String entityId, T currentVersion) {
        _id = entityId;
        _currentVersion = currentVersion;
        // Current and latest start equal, so canUpdate returns false until setLatest brings in a
        // different version.
        _latestVersion = currentVersion;
        _tryAutoUpdate = false;
        _forceAutoUpdate = false;
        _tryAutoVisibilityUpdate = false;
        
        _shouldPersist = assignShouldPersist();
        
        // since these were just given to this class,
        // _hasLoadedCurrent and _hasLoadedLatest can be set to true.
        _hasLoadedCurrent.set(true);
        _hasLoadedLatest.set(true);
    }
    
    /**
     * A Collection should not be persisted if it's a search result.
     */
    private boolean assignShouldPersist() {
        boolean shouldPersist = true;
        // A search Collection is not persisted, so persist does nothing for it.
        if (_currentVersion instanceof Collection && ((Collection)_currentVersion).isSearch()) {
            shouldPersist = false;
        }
        return shouldPersist;
    }
    
    public String getEntityId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Gets the current version of the entity behind this {@code UnversionedReference} that
     * the client should use to perform operations on its own behalf like autosync, user
     * initiated editing, etc.
     */
    public T getCurrent() {
        // Locking the flag itself makes other callers wait for the first load instead of seeing
        // the id-only entity.
        synchronized (_hasLoadedCurrent) {
            if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null) {
                try {
                    _currentVersion = Entity.<T>queryForId(_currentVersion.getId(), _currentVersion.getType());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                            "Failed to load the current version from Database");
                }
            }
        }
        
        _readLock.lock();
        try {
            return _currentVersion;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Gets the latest version of the entity behind this {@code UnversionedReference}. Note
     * that the client should <strong>NOT</strong> use this method when performing operations
     * on its own behalf like autosync, user initiated editing, etc.  (@see getCurrent()) instead.  
     * Only use this method when you are explicitly displaying the version update to the user.
     */
    public T getLatest() {
        synchronized (_hasLoadedLatest) {
            // Same one-time lazy load as getCurrent; a failed query leaves the id-only entity and
            // logs.
            if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null) {
                try {
                    _latestVersion = Entity.<T>queryForId(_latestVersion.getId(), _latestVersion.getType());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                            "Failed to load the latest version from Database");
                }
            }
        }
        
        _readLock.lock();
        try {
            return _latestVersion;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * @return {@code true} if the object requires an auto-update on the
     *         next sync if it's left unversioned.
     */
    public boolean shouldTryAutoUpdate() {
        _readLock.lock();
        try {
            return _tryAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Mark this object to be tried for auto update on the next sync.
     * 
     * @param shouldTryAutoUpdate true if the update should be tried auto matically
     */
    public void setTryAutoUpdate(boolean shouldTryAutoUpdate) {
        // Without try/finally, the lock stays held if the assignment throws; flipping _persisted
        // lets the next persist write.
        _writeLock.lock();
        _tryAutoUpdate = shouldTryAutoUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }
    
    /**
     * @return {@code true} if the object requires an auto-update on the
     *         next sync
     */
    public boolean shouldForceAutoUpdate() {
        _readLock.lock();
        try {
            return _forceAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Mark this object to be done for auto update on the next sync.
     * 
     * @param shouldForceAutoUpdate true if the update should be forced
     */
    public void setForceAutoUpdate(boolean shouldForceAutoUpdate) {
        T element = getCurrent();
        // Sideloaded entities are never force-updated; a null current still allows the flag to be
        // set.
        if (element == null || !element.isSideloaded()) {
            _writeLock.lock();
            _forceAutoUpdate = shouldForceAutoUpdate;
            _persisted.set(false);
            _writeLock.unlock();
        }
    }
    
    /**
     * @return {@code true} if the object requires an auto-update check on the
     *         next sync to determine its expiration date for offline access.
     */
    public boolean shouldTryAutoVisibilityUpdate() {
        _readLock.lock();
        try {
            return _tryAutoVisibilityUpdate;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Mark this object to be tried for an auto visibility check on the next
     * sync.
     * 
     * @param shouldTryAutoVisibilityUpdate {@code true} if the object should be checked for visibility
     */
    public void setTryAutoVisibilityUpdate(boolean shouldTryAutoVisibilityUpdate) {
        _writeLock.lock();
        _tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }
    
    /**
     * @return a {@link Signal} that dispatches a collection of
     *         {@link PropertyChange}s every time one or more of the properties
     *         of this object are altered.
     */
    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() {
        return _changedSignal;
    }
    
    /**
     * @return {@code true} if the object can be auto-updated to the latest
     *         version.
     */
    public boolean canUpdate() {
        // Throws NullPointerException if the current version is null.
        return !getCurrent().equals(getLatest());
    }
    
    /**
     * @return Timestamp when this object's visibility will expire.
     */
    public long getVisibilityExpireTimestamp() {
        _readLock.lock();
        try {
            return _visibilityExpireTimestamp;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Updates the current version of the entity behind this {@code UnversionedReference}
     * to the latest version.
     * 
     * @param userAcknowledged if user explicitly acknowledges this update as true
     */
    public void update(boolean userAcknowledged) {
        // Unless the user acknowledged it, a Collection updates only when its pin state is NONE.
        // The cast assumes any Collection here is a FilteredCollection.
        if(userAcknowledged || !(_currentVersion instanceof Collection) || ((FilteredCollection) _currentVersion).isPinStateSet(FilteredCollection.PinState.NONE)) {
            // The write lock is reentrant, so canUpdate can take the read lock inside it.
            _writeLock.lock();
            try {
                if (canUpdate()) {
                    T oldValue = _currentVersion;
                    _currentVersion = _latestVersion;
                    _persisted.set(false);
                    
                    // Listeners run while the write lock is held, so they must not wait on another
                    // thread that needs this lock.
                    _changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion));
                    
                    // Queues the write only; _persisted was cleared above so the queued persist
                    // actually writes.
                    backgroundPersist();
                }
            } finally {
                _writeLock.unlock();
            }
        }
    }

    /**
     * Sets the latest version of the entity behind this
     * {@code UnversionedReference}.
     */
    public void setLatest(T latest){
        _writeLock.lock();
        try {
            // The href check uses != and so compares references, not string contents. A null
            // latest throws here.
            if (!latest.equals(getLatest()) || latest.getSelfHref() != getLatest().getSelfHref()) {
                T oldValue = getLatest();
                _latestVersion = latest;
                _persisted.set(false);
                // In the case where we only have a collection shell, and we have a new collection downloaded (not a shell at this point)
                // we copy the latest over to current.
                if (!getLatest().isShell() && getCurrent().isShell()) {
                    _currentVersion = _latestVersion;
                    setUpdateCompleted();
                    _changedSignal.dispatch(PropertyChange.<UnversionedReference<T>>createList(this, "currentVersion", oldValue, _currentVersion));
                } else {
                    // Any pending auto flag counts as approval, so update(true) bypasses the
                    // pin-state check.
                    if (_tryAutoVisibilityUpdate || _tryAutoUpdate || _forceAutoUpdate ) {
                        // setUpdateCompleted is called before update so listeners see the flags
                        // already cleared.
                        setUpdateCompleted();
                        update(true);
                    } else {
                        _changedSignal.dispatch(PropertyChange.<UnversionedReference<T>>createList(this, "latestVersion", oldValue, _latestVersion));
                    }
                }
                backgroundPersist();
            }
        } finally {
            _writeLock.unlock();
        }
    }
    
    /**
     * Set the visibility timestamp.
     * 
     * @param timestamp timestamp
     */
    public void setVisibilityExpireTimestamp(long timestamp) {
        // Does not clear _persisted, since the timestamp is not a database field.
        _writeLock.lock();
        
        _visibilityExpireTimestamp = timestamp;
        
        _writeLock.unlock();
    }
    
    /**
     * Gets an operation responsible for checking to see if there is a update available for this
     * {@link UnversionedReference}.
     * 
     * @return an {@link EntityUpdateCheckOperation} that can be used to check for updates.
     */
    public EntityUpdateCheckOperation checkForUpdate() {
        return checkForUpdate(false, false);
    }

    /**
     * Gets an operation responsible for checking to see if there is a update available for this
     * {@link UnversionedReference}.
     * 
     * @return an {@link EntityUpdateCheckOperation} that can be used to check for updates.
     */
    public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection, boolean forceVisibilityCheck) {
       // Holding _updateCheckLock makes concurrent callers share one running check instead of
       // starting duplicates.
       synchronized(_updateCheckLock) {
            Operation stateChangeOperation = getCurrentStateChangingOperation();
            // A running check is returned as is, even when it was started with different flag
            // values.
            if (stateChangeOperation instanceof EntityUpdateCheckOperation)
            {
                return (EntityUpdateCheckOperation) stateChangeOperation;
            } else {
                Operation checkUpdateOp = null;
                if (getCurrent() instanceof Publication) {
                    checkUpdateOp = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>)this);
                } else if (getCurrent() instanceof FilteredCollection){
                    checkUpdateOp = _operationFactory.createCollectionUpdateCheckOperation((UnversionedReference<FilteredCollection>)this, isTopLevelCollection, forceVisibilityCheck);
                } else {
                    checkUpdateOp = _operationFactory.createEntityUpdateCheckOperation(this);
                }
                try {
                    checkUpdateOp.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // Should not be possible considering that we're getting the operation through a synchronized lock
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                // The cast assumes all three factory methods return an EntityUpdateCheckOperation.
                return (EntityUpdateCheckOperation)checkUpdateOp;
            }
       }
    }
    
    /**
     * Returns null when the current entity is not a FilteredCollection; otherwise resumes the
     * existing or new operation.
     */
    public EntityUpdateCheckOperation checkForVisibility() {
        EntityUpdateCheckOperation collectionVisibilityCheckOperation = null;
        synchronized(_updateCheckLock) {
            if (getCurrent() instanceof FilteredCollection) {
                collectionVisibilityCheckOperation = getOrCreateCollectionVisibilityCheckOperation();
                collectionVisibilityCheckOperation.resume();
            }
        }
        return collectionVisibilityCheckOperation;
    }
    
    /*
     * Private helper to (create and) retrieve a visibility specific operation and be sure that there's only one visibility operation
     * at a time for a collection.
     */
    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation() {
        // Reentrant: checkForVisibility already holds this lock when it calls in.
        synchronized(_updateCheckLock) {
            EntityUpdateCheckOperation collectionVisibilityCheckOperation = null;
            //either create if doesn't already exist
            Map<String, Operation<?>> currentOperationsMap = getCurrentOperations();
            boolean operationFound = false;
            for (Operation op : currentOperationsMap.values()) {
                //get existing one if it does
                if (op instanceof EntityUpdateCheckOperation ) {
                    collectionVisibilityCheckOperation = (EntityUpdateCheckOperation) op;
                    operationFound = true;
                    break;
                }
            }
            
            if (!operationFound) {
                collectionVisibilityCheckOperation = _operationFactory.createCollectionVisibilityCheckOperation((UnversionedReference<FilteredCollection>)this);
            }
            return collectionVisibilityCheckOperation;
        }
    }

    /**
     * Sets the update as completed. This should be called before any listeners
     * on {@link #getChangedSignal()} are notified.
     */
    public void setUpdateCompleted() {
        _writeLock.lock();
        try {
            if (_tryAutoUpdate) {
                _tryAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange
                        .<UnversionedReference<T>> createList(this,
                                "tryAutoUpdate", true, _tryAutoUpdate));
                _persisted.set(false);
            }

            if (_forceAutoUpdate) {
                _forceAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange
                        .<UnversionedReference<T>> createList(this,
                                "forceAutoUpdate", true, _forceAutoUpdate));
                _persisted.set(false);
            }
            // This flag is reset without a signal or a persist because it is not stored.
            if(_tryAutoVisibilityUpdate) {
                _tryAutoVisibilityUpdate = false;
            }
        } finally {
            _writeLock.unlock();
        }
    }
    
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }
    
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // The signal must exist before anything dispatches; this is the earliest point where it is
        // created.
        _changedSignal = _signalFactory.createSignal();

        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(UnversionedReference.class, getEntityId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e,
                    "Failed to add an UnversionedReference to the ModelObjectCache");
        }

        // New references are written to the database right after construction.
        backgroundPersist();
    }
    
    /**
     * Persist the {@code UnversionedReference}.
     * 
     * @throws SQLException
     */
    public void persist() 
            throws SQLException {
        /* references to search collections are not persisted */
        if (_shouldPersist) {
            // The read lock lets persist overlap the getters while still excluding setters that
            // hold the write lock.
            _readLock.lock();
            try {
                if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException e) {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                    DpsLog.d(DpsLogCategory.DATABASE,
                            "%s %s@%s persisted.", 
                            getClass().getSimpleName(),
                            _id,
                            Integer.toHexString(hashCode()));
                }
            } finally {
                _readLock.unlock();
            }
        }
    }
    
    /**
     * Helper method to asynchronously persist the UnversionedReference. This calls
     * {@link #persist()} inside a {@link Runnable} block and executes using
     * {@link BackgroundExecutor}.
     */
    public void backgroundPersist() {
        // Runs on the executor, so callers holding the write lock are not blocked; the write waits
        // until the lock is released.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    // Here this is the Runnable, not the reference, so the log shows the Runnable.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        });
    }
    
    
    //Operation owner methods, delegated to the OperationOwnerDelegate.
    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }
    
    @Override
    public Operation<?> getCurrentStateChangingOperation(){
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }
    
    @Override
    public void registerOperation(Operation<?> op) {
        _operationOwnerDelegate.registerOperation(op);
    }

    @Override
    public void operationComplete(Operation<?> op) {
        _operationOwnerDelegate.operationComplete(op);
    }
    
    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
    
}
