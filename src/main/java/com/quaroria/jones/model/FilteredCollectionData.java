package com.quaroria.jones.model;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.PrimitiveUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.StorageUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A class to hold persisted information about a FilteredCollection
 *
 */
@DatabaseTable
public class FilteredCollectionData implements Persistent {

    /**
     * The database dao for this object
     */
    static Dao<FilteredCollectionData, String> _dao = null;

    /**
     * A static dependency injection reference to a persistence manager for creating persistence dao's
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Creates a singleton reference to the constructed dao
     *
     * @return the unique dao for this data type
     * @throws SQLException
     */
    public static Dao<FilteredCollectionData, String> getDao()
            throws SQLException {
        // Lazily created on first call without synchronization, so two threads may each create a
        // dao and the last write wins.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }
        return _dao;
    }

    /**
     * A global lock to be used when writing to the database.
     */
    public static final Object DATABASE_LOCK = new Object();
    /**
     * An injected executor used for background persistence
     */
    @Inject
    BackgroundExecutor _executor;
    /**
     * The collectionId of the associated FilteredCollection
     */
    @DatabaseField(columnName = "collectionId", id = true)
    private String _collectionId = null;
    /**
     * The visibility hash of the associated FilteredCollection
     */
    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash = null;
    /**
     * The visibility map of the associated FilteredCollection
     */
    @DatabaseField(columnName = "visibilityMap", dataType=DataType.SERIALIZABLE)
    private HashMap<String,Boolean> _visibilityMap = null;
    /**
     * The pin state of the associated FilteredCollection.
     */
    @DatabaseField(columnName = "pinState")
    protected int _pinState = FilteredCollection.PinState.NONE.mask;
    /**
     * The last time this collection was accessed
     */
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;
    /**
     * pointer to a temporary location used for the FilteredCollection
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;
    /**
     * Indicates whether or not postConstruct has already run.
     */
    private boolean _hasPostConstructed = false;
    /**
     * A unique identifier for where files are stored for this Collection.
     */
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;
    /**
     * The file root for this collection
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;
    /**
     * The mask for what downloads this collection currently has
     */
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;
    /**
     * Only set in postConstruct; null until then.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;
    @Inject
    SignalFactory _signalFactory;
    /**
     * The read lock is held by getters that assign defaults and by persist; field setters take no
     * lock at all.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);
    private final boolean _isSearch;

    /**
     * Used when rows are loaded from the database, so the instance starts marked as persisted;
     * _isSearch is always false here.
     */
    FilteredCollectionData() {
        _persisted.set(true);
        _isSearch = false;
    }

    /**
     * Creates a new FilteredCollectionData and initializes it.
     *
     * @param collectionDescriptor collection descriptor used as a reference to create the FilteredCollectionData, which itself is used to reference a specific FilteredCollection
     */
    public FilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        // The row key comes from the descriptor; the visibility hash and map stay null when the
        // descriptor has no visibility response.
        _collectionId = FilteredCollection.generateId(collectionDescriptor);
        if (collectionDescriptor.contentVisibilityResponse != null) {
            _visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
            _visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
        }
        // A fresh storage id is assigned up front and marked loaded, so getLocalStorageId never
        // generates a second one for a new instance.
        _localStorageId = UUID.randomUUID().toString();
        _haveLoadedLocalStorageId.set(true);
        _isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
    }

    /**
     * Returns the collection id of the associated FilteredCollection
     *
     * @return the collection id.
     */
    public String getCollectionId() {
        return _collectionId;
    }

    /**
     * Returns the visibility hash of the associated FilteredCollection
     * return the visibility hash
     */
    public String getVisibilityHash() {
        return _visibilityHash;
    }

    /**
     * Returns the visibility map of the associated FilteredCollection
     * return the visibility map
     */
    public HashMap<String, Boolean> getVisibilityMap() {
        return _visibilityMap;
    }

    /**
     * Returns the pin state bit mask of the associated FilteredCollection
     *
     * @return the pin state bit mask
     */
    public int getPinState() {
        return _pinState;
    }

    /**
     * Returns the last accessed time of the associated FilteredCollection
     *
     * @return the last accessed time
     */
    public long getLastAccessedTime() {
        return _lastAccessedTime;
    }

    /**
     * @return the temporary download location
     */
    public File getTempRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedTempRoot) {
                // Defaulting runs at most once per instance: the flag is set even when _tempRoot
                // is already non-null, so a later setTempRoot(null) is returned as null.
                if (!_haveLoadedTempRoot.getAndSet(true) && _tempRoot == null) {
                    File tempRoot = MainApplication.getAppContext().getExternalCacheDir();
                    // The external cache can be unavailable; the internal cache directory is used
                    // instead, under the same storage id subfolder.
                    if (tempRoot == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                        tempRoot = MainApplication.getAppContext().getCacheDir();
                    }
                    // Default path is the cache directory plus the storage id, for example
                    // cacheDir/3f2a... for that UUID; the change is marked unpersisted for the
                    // next persist.
                    _tempRoot = new File(tempRoot, getLocalStorageId());
                    _persisted.set(false);
                }
                return _tempRoot;
            }
        } finally {
            _readLock.unlock();
        }
    }


    /**
     * Gets the storageId that drives this class' persisted file location.  If there is not one associated, one will be created and associated
     *
     * @return the filtered collection's storage id
     */
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedLocalStorageId) {
                if (!_haveLoadedLocalStorageId.getAndSet(true) && _localStorageId == null) {
                    _localStorageId = java.util.UUID.randomUUID().toString();
                    _persisted.set(false);
                }
                return _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets the location of the folder holding all of the persisted files for this collection,
     * assigning a default location if none is set yet
     *
     * @return The location of the folder holding all of the persisted files for this collection
     */
    public File getRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedRoot) {
                if (!_haveLoadedRoot.getAndSet(true) && _root == null) {
                    File rootWithoutDataId = StorageUtils.getFilesRoot(MainApplication.getAppContext());
                    _root = new File(rootWithoutDataId, getLocalStorageId());
                    _persisted.set(false);
                }
                return _root;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the download flags of the associated FilteredCollection bit mask
     *
     * @return the download flags
     */
    public int getDownloadFlags() {
        return _downloadFlags;
    }

    // Setters

    /**
     * Sets the pin state bit mask of the associated Filtered Collection.
     * Does not update the database.
     *
     * @param state bit mask
     */
    public void setPinState(int state) {
        _pinState = state;
        _persisted.set(false);
    }

    /**
     * Sets the last accessed time of the associated FilteredCollection
     * Does not update the database.
     *
     * @param time milliseconds since epoch
     */
    public void setLastAccessedTime(long time) {
        _lastAccessedTime = time;
        _persisted.set(false);
    }

    /**
     * Sets the temporary location used for the FilteredCollection.
     * Does not update the database.
     *
     * @param tempRoot file pointing to the temporary location
     */
    public void setTempRoot(File tempRoot) {
        _tempRoot = tempRoot;
        _persisted.set(false);
    }

    /**
     * Sets the storage id that drives the location of FilteredCollectionData persisted files.
     *
     * @param localStorageId locally unique string
     */
    public void setLocalStorageId(String localStorageId) {
        _localStorageId = localStorageId;
        _persisted.set(false);
    }

    /**
     * Sets the location of the folder holding all of the persisted file for this collection
     *
     * @param root file used as the root persisted file directory
     */
    public void setRoot(File root) {
        _root = root;
        _persisted.set(false);
    }

    /**
     * Sets the download flags for the associated FilteredCollection bit mask
     *
     * @param flags download flags as bitmask
     */
    public void setDownloadFlags(int flags) {
        _downloadFlags = flags;
        _persisted.set(false);
    }

    // Interface


    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        // Set first so shouldPostConstruct reports false even if the cache put below fails.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(FilteredCollectionData.class, _collectionId, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache");
        }
        // Runs even when the cache put fails.
        backgroundPersist();
    }

    /**
     * Writes the object to the ormlite database (blocking until the write is done)
     */
    public void persist() throws SQLException {
        // Search collections are never written to the database.
        if (!_isSearch) {
            _readLock.lock();
            try {
                // The dirty flag is cleared before the write and restored if createOrUpdate fails,
                // so the change is retried on the next persist.
                if (!_unpersisted.get() && !_persisted.getAndSet(true)) {
                    // All writes of this type are serialized on one class-wide lock, separate from
                    // the per-instance read lock.
                    boolean written = false;
                    try {
                        synchronized (DATABASE_LOCK) {
                            getDao().createOrUpdate(this);
                        }
                        written = true;
                    } finally {
                        if (!written) {
                            _persisted.set(false);
                        }
                    }
                    DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", this.getClass().getSimpleName(), _collectionId, Integer.toHexString(this.hashCode()));
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    /**
     * executes execute(Runnable) on the BackgroundExecutor to perform persistence asynchronously
     */
    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    // Here "this" is the Runnable, not the data object, so the log shows the
                    // runnable's description.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        });
    }

}
