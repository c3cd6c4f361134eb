/*
 * Persisted model entity for a shared resource, stored as an ORMLite row that records its on-disk
 * folders, a bit set of download progress, the last-access time and the manifest href. Getters
 * take the read lock of a per-instance ReentrantReadWriteLock and setters take its write lock.
 * Each setter first checks a ModificationKey; when state changes it clears _persisted, or for the
 * manifest it dispatches a PropertyChange list after the lock is released. The getOrCreate methods
 * reuse the current state-changing operation when it has the requested type and otherwise ask the
 * operation factory for a new one.
 */
package com.quaroria.jones.model;

import android.content.Context;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.ManifestJsonDescriptor;
import com.quaroria.jones.model.vo.SharedResourceDescriptor;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.article.SharedResourceDownloadOperation;
import com.quaroria.jones.operation.article.SharedResourceJsonDownloadOperation;
import com.quaroria.jones.operation.article.SharedResourceJsonParseOperation;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.StorageUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * The public constructor assigns new UUID-named folders, while the package-private no-argument
 * constructor leaves every field for ORMLite to fill from the columns.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent
{

    // ______________________________________________________________________________________________
    /**
     * Download state parts, stored as bit masks in the download flags.
     */
    public enum DownloadPart
    {
        /**
         * NOTHING is 0, so a mask AND can never detect it, and isDownloaded and setDownloaded
         * handle it separately; the other masks are distinct bits, e.g. JSON|JSON_RESOURCES =
         * 0x06.
         */
        NOTHING(0x00),
        DOWNLOAD_INITIATED(0x01),
        JSON(0x02),
        JSON_RESOURCES(0x04),
        PURGE_IN_PROGRESS(0x08);

        DownloadPart(final int mask)
        {
            this.mask = mask;
        }

        public final int mask;
    }

    /**
     * Creates the DAO on the first call through the injected PersistenceManager and caches it in
     * the static _dao for later calls; if creation throws SQLException, _dao stays null and the
     * next call tries again.
     */
    public static Dao<SharedResource, String>  getDao() throws SQLException {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
        }
        return _dao;
    }

    // ______________________________________________________________________________________________
    /**
     * CONSTRUCTOR Default constructor with no parameters needed for ORMLite
     */
    SharedResource(){}


    // ______________________________________________________________________________________________
    /**
     * CONSTRUCTOR
     *
     * @param desc the descriptor for the object
     */
    public SharedResource(final SharedResourceDescriptor desc)
    {
        super(desc);
        // One random UUID names both the permanent folder and the temporary folder, so each
        // resource gets its own pair, e.g. filesRoot/uuid and cacheDir/uuid.
        _localStorageId = UUID.randomUUID().toString();
        final Context appContext = MainApplication.getAppContext();
        final File externalRoot = StorageUtils.getFilesRoot(appContext);
        _root = new File(externalRoot, _localStorageId);
        // getExternalCacheDir can return null, for example when external storage is unavailable,
        // so the internal cache directory is used instead.
        File tempRoot = appContext.getExternalCacheDir();
        if(tempRoot == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            tempRoot = appContext.getCacheDir();
        }
        _tempRoot = new File(tempRoot, _localStorageId);
        // The descriptor's selfHref is kept as the manifest json href that getManifestJsonHref
        // returns.
        _manifestJsonHref = desc.selfHref;
    }


    // ______________________________________________________________________________________________
    /**
     * {@inheritDoc}
     * @see com.quaroria.jones.model.Entity#postConstruct()
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // Puts this instance into the DAO's object cache under its id, so later cache lookups find
        // this same object; the cast requires the cache to be a ModelObjectCache, and a
        // SQLException is only logged.
        try {
            ((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(SharedResource.class, getId(), this);
        } catch(SQLException x) {
            // whatever, we try
            DpsLog.e(DpsLogCategory.DATABASE, x, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }

    // ______________________________________________________________________________________________
    /**
     * {@inheritDoc}
     * @see com.quaroria.jones.model.Entity#getType()
     */
    @Override
    public String getType()
    {
        // Constant type tag, independent of the descriptor.
        return "SharedResource";
    }

    // ______________________________________________________________________________________________
    /**
     * {@inheritDoc}
     * @see Entity#jsonToDescriptor(InputStream)
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
    {
        // We probably never parse shared resource, thus do nothing
        return null;
    }

    // ______________________________________________________________________________________________
    public void setManifestJson(final ModificationKey key, final Object caller, final ManifestJsonDescriptor manifestJson)
    {
        // The key check happens before any lock is taken, so a rejected caller never blocks other
        // threads.
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        final List<PropertyChange<SharedResource>> changes = new ArrayList<PropertyChange<SharedResource>>();
        _writeLock.lock();

        try
        {
            // This is a reference comparison, so passing an equal but distinct descriptor still
            // counts as a change and fires the signal.
            if (manifestJson != _manifestJson)
            {
                changes.add(new PropertyChange<SharedResource>(this, "manifestJson", _manifestJson, manifestJson, caller));
                _manifestJson= manifestJson;
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        // The change is dispatched after the write lock is released, so listeners run without
        // holding this object's lock.
        if (!changes.isEmpty())
        {
            _changedSignal.dispatch(changes);
        }
    }

    public ManifestJsonDescriptor getManifestJson()
    {
        // _manifestJson is not a database column, so the value returned here is null for an object
        // reloaded from the database until setManifestJson runs.
        _readLock.lock();

        try
        {
            return _manifestJson;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<SharedResource, String> getInternalDao()throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }


    // ______________________________________________________________________________________________
    /**
     * @return the href to json manifest file for this shared resource
     */
    public String getManifestJsonHref()
    {
        _readLock.lock();

        try
        {
            return _manifestJsonHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    // ______________________________________________________________________________________________
    /**
     * @return the local root for the shared resource
     */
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

    // ______________________________________________________________________________________________
    /**
     * @return the local temp root for the shared resource
     */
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

    // ______________________________________________________________________________________________
    /**
     * @return {@code true} if the shared resource is installed
     */
    public boolean isInstalled()
    {
        _readLock.lock();

        try
        {
            // Installed means only that the JSON_RESOURCES bit is set, whatever the other bits
            // are: flags 0x04 or 0x06 give true, and 0x02 gives false.
            return ((_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0);
        }
        finally
        {
            _readLock.unlock();
        }
    }


    // ______________________________________________________________________________________________
    /**
     * @return {@code true} if all the given parts are currently downloaded.
     */
    public boolean isDownloaded(final DownloadPart... parts)
    {
        _readLock.lock();

        try
        {
            // The call throws on an empty argument list even though the read lock is held; the
            // finally block still releases the lock.
            if (parts.length == 0)
            {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            // All parts must hold, and the loop returns false at the first part that is missing.
            for (final DownloadPart part : parts)
            {
                switch (part)
                {
                    // NOTHING holds only when no bit is set at all: flags 0 give true, and 0x02
                    // gives false.
                    case NOTHING:
                    {
                        if (_downloadFlags != 0)
                        {
                            return false;
                        }
                        break;
                    }

                    case JSON:
                    case JSON_RESOURCES:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                    {
                        // The other parts each test their own bit, e.g. (JSON, JSON_RESOURCES)
                        // with flags 0x06 gives true, and with 0x02 it fails at JSON_RESOURCES.
                        if ((_downloadFlags & part.mask) == 0)
                        {
                            return false;
                        }
                        break;
                    }
                    default:
                    {
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                    }
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }

        // Reached only when every listed part matched.
        return true;
    }

    // ______________________________________________________________________________________________
    public void setDownloaded(final ModificationKey key, final DownloadPart... parts)
    {
        // Unlike isDownloaded, an empty parts list is accepted here and simply changes nothing.
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try
        {
            // The snapshot lets the method clear _persisted only when the flags really changed.
            final int preUpdate = _downloadFlags;

            // Parts are applied in order, so later parts see the result of earlier ones; e.g.
            // (JSON, NOTHING) ends at 0, while (NOTHING, JSON) ends at 0x02.
            for (final DownloadPart part : parts)
            {
                switch (part)
                {
                    // These parts replace the whole flag word instead of adding a bit, so setting
                    // DOWNLOAD_INITIATED when the flags are 0x06 leaves 0x01.
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                    {
                        _downloadFlags = part.mask;
                        break;
                    }

                    case JSON:
                    case JSON_RESOURCES:
                    {
                        // A purge in progress is wiped before the bit is added, so 0x08 plus JSON
                        // gives 0x02, not 0x0A; without the purge bit, 0x01 plus JSON gives 0x03.
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0)
                        {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= part.mask;
                        break;
                    }

                    default:
                    {
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                    }
                }
            }

            if (preUpdate != _downloadFlags)
            {
                // Unlike setManifestJson, no change signal is sent; the object is only marked as
                // needing another database write.
                _persisted.set(false); // old source data, re-persist
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    // ______________________________________________________________________________________________
    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(
            final Collection collection, final Article article) throws IOException
    {
        SharedResourceJsonDownloadOperation operation;

        // Holding this monitor makes the check and the factory call one step with respect to the
        // other getOrCreate methods of this instance.
        synchronized (_stateChangingOperationLock)
        {
            Operation op = getCurrentStateChangingOperation();

            // The current operation is reused when it is an instance of this class; any other
            // current operation, or none, leads to a new one, and collection and article are then
            // used only for creating it.
            if (op instanceof SharedResourceJsonDownloadOperation)
            {
                operation = (SharedResourceJsonDownloadOperation)op;
            }
            else
            {
                op = _operationFactory.createSharedResourceJsonDownloadOperation(collection, article, this);
                operation = (SharedResourceJsonDownloadOperation)op;
            }
        }

        return operation;
    }

    // ______________________________________________________________________________________________
    public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation()
    {
        SharedResourceJsonParseOperation operation;

        // Same pattern as the json download method: a current parse operation is reused, and
        // otherwise the factory creates one for this resource.
        synchronized (_stateChangingOperationLock)
        {
            Operation op = getCurrentStateChangingOperation();

            if (op instanceof SharedResourceJsonParseOperation)
            {
                operation = (SharedResourceJsonParseOperation)op;
            }
            else
            {
                op = _operationFactory.createSharedResourceJsonParseOperation(this);
                operation = (SharedResourceJsonParseOperation)op;
            }
        }

        return operation;
    }

    // ______________________________________________________________________________________________
    public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException
    {
        SharedResourceDownloadOperation operation;

        synchronized (_stateChangingOperationLock)
        {
            Operation op = getCurrentStateChangingOperation();

            // When an existing download operation is reused, the progressListener argument is
            // ignored and that operation keeps whatever it was created with.
            if (op instanceof SharedResourceDownloadOperation)
            {
                operation = (SharedResourceDownloadOperation)op;
            }
            else
            {
                op = _operationFactory.createSharedResourceDownloadOperation(this, progressListener);
                operation = (SharedResourceDownloadOperation)op;
            }
        }

        return operation;
    }

    // ______________________________________________________________________________________________
    /**
     * {@inheritDoc}
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        // Includes hashCode so that two instances with the same id can be told apart in logs.
        return "[" + "SharedResource" + ' ' + getId() + " -- " + hashCode() + "]";
    }

    // ______________________________________________________________________________________________
    /**
     * {@inheritDoc}
     * @see com.quaroria.jones.model.Purgeable#setLastAccessedTime(com.quaroria.jones.utils.ModificationKey, long)
     */
    @Override
    public void setLastAccessedTime(final ModificationKey key, final long lastAccessedTime)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try
        {
            // Only a different value clears _persisted, so repeated calls with the same time do
            // not force another write.
            if (_lastAccessedTime != lastAccessedTime)
            {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false); // must re-persist
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    // ______________________________________________________________________________________________
    /**
     * {@inheritDoc}
     * @see Purgeable#getLastAccessedTime()
     */
    @Override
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

    // ______________________________________________________________________________________________
    /**
     * {@inheritDoc}
     * @see Purgeable#getLocalStorageId()
     */
    @Override
    public String getLocalStorageId()
    {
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

    /**
     * Shared by all instances; it stays null until getDao first succeeds.
     */
    static Dao<SharedResource, String> _dao = null;

    /**
     * Set by static injection; _signalFactory must already be set when an instance is constructed,
     * because the _changedSignal initializer calls it, and getDao needs _persistenceManager.
     */
    @Inject static PersistenceManager               _persistenceManager;
    @Inject static SignalFactory                    _signalFactory;

    public static final Object DATABASE_LOCK = new Object();

    /**
     * Persisted column behind the Purgeable last-accessed time; it changes only through
     * setLastAccessedTime.
     */
    @DatabaseField(columnName = "lastAccessedTime") protected long _lastAccessedTime;
    /**
     * Stored as serialized File objects, so the absolute paths chosen in the constructor are saved
     * as they are.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE) protected File _tempRoot = null;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) protected File _root = null;
    /**
     * A combination of DownloadPart masks that starts at NOTHING (0) and is changed only by
     * setDownloaded.
     */
    @DatabaseField(columnName = "downloadFlags") protected int _downloadFlags = DownloadPart.NOTHING.mask;
    /**
     * Guards the instance fields: getters take the read lock and setters take the write lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * A monitor used only by the getOrCreate methods, separate from _lock.
     */
    private final Object _stateChangingOperationLock = new Object();
    private ManifestJsonDescriptor _manifestJson = null;
    /**
     * Per-instance signal through which setManifestJson reports property changes.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal();

    /**
     * The UUID string that also names the root and temp folders; it is not regenerated when the
     * object is loaded from the database.
     */
    @DatabaseField(columnName = "localStorageId") protected String _localStorageId;
    @DatabaseField(columnName = "manifestJsonHref") protected String _manifestJsonHref;

}
