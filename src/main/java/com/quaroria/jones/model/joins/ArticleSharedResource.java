package com.quaroria.jones.model.joins;

import android.net.Uri;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationOwner;
import com.quaroria.jones.operation.OperationOwnerDelegate;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.StorageUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Join row between an article and a shared resource, with the two link files. The article and
 * sharedResource columns form a unique pair, so a second row for the same pair fails on insert.
 */
@DatabaseTable
public class ArticleSharedResource implements OperationOwner, Persistent {

    /**
     *  Used to store and retrieve the domain object from database.
     */
    static Dao<ArticleSharedResource, Integer> _dao = null;
    @Inject static PersistenceManager _persistenceManager;
    public static final Object DATABASE_LOCK = new Object();
    /**
     * Lazy creation is not synchronized, so two first callers may each create a DAO. Static
     * injection must run first or _persistenceManager is null.
     */
    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }
        return _dao;
    }

    private SignalFactory.SignalImpl<List<PropertyChange<ArticleSharedResource>>> _changedSignal;

    /*
     *  Access to things that are injected through Dagger injection.
     */
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject SettingsService _settingsService;




    /*
     *  For use with database.
     */
    @DatabaseField(generatedId = true) private int _id;
    /**
     * Files are stored as serialized objects, so the File type must stay serializable to read old
     * rows.
     */
    @DatabaseField(columnName = "symbolicLinkFrom", dataType = DataType.SERIALIZABLE) private File _symbolicLinkFrom = null;
    @DatabaseField(columnName = "symbolicLinkTo", dataType = DataType.SERIALIZABLE) private File _symbolicLinkTo = null;

    private boolean _hasPostConstructed = false;

    /**
     * Only set through the public constructor; rows loaded by OrmLite have null here, so
     * postConstruct on them depends on a stored link path.
     */
    private Resource _resource = null;   //Link target (Resource).   Not stored in database.

    /**
     * Constraints for the database:
     *
     * 1 Only one articleSharedResource can be in the database with the same article and sharedResource ids.
     */

    //------------ Thread Safe Access -----------------
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private final Lock _readLock = _lock.readLock();
    private final Lock _writeLock = _lock.writeLock();

    /* ----------------- OperationOwner Handling ---------------- */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Has this object been persisted yet.  Write through caching
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Has this object has been requested to delete.  Once set will never be persisted.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /*
     *  Lazy load the article and sharedResource.
     */
    private final AtomicBoolean _hasLoadedArticle = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);
    /*
     *  For use with database: foreign references to the joined article and sharedResource.
     */
    @DatabaseField(columnName = "article", foreign = true, index = true, uniqueCombo = true) private Article _article;
    @DatabaseField(columnName = "sharedResource", foreign = true, uniqueCombo = true) private SharedResource _sharedResource;


    /**
     * Required by OrmLite, everything created from this call should
     * be persisted.
     */
    /*package*/ ArticleSharedResource() {
        // Rows built by OrmLite already exist in the database, so marking them persisted stops
        // persist from writing them again.
        _persisted.set(true);
    }
    /**
     * Creates a relationship between an article, a resource it references and the shared resource
     * where that resource is stored.
     *
     * @param article The article that is being joined.
     * @param resource Resource being referenced from the article.
     * @param sharedResource Object where the resource is to be stored.
     *
     */
    public ArticleSharedResource(Article article, Resource resource, SharedResource sharedResource) {
        _article = article;
        _resource = resource;
        _sharedResource = sharedResource;
    }

    /*
    * Support for PostConstruction of the object after Dagger injection.
    * Use shouldPostConstruct() to determine whether or not to call postConstruct.
    */
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }
    /**
     * Retrieves the article.  Pulls from the database if needed.
     */
    public Article getArticle() {
        synchronized (_hasLoadedArticle) {
            // getAndSet sets the flag before loading, so a failed query is never retried and the
            // unloaded reference is kept.
            if (!_hasLoadedArticle.getAndSet(true)) {
                if (_article != null) {
                    synchronized (Article.DATABASE_LOCK) {
                        try {
                            // OrmLite fills a foreign field with only its id, so the full row is
                            // loaded here. If no row exists, queryForId returns null and _article
                            // becomes null.
                            _article = Article.getDao().queryForId(_article.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
                        }
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _article;
        } finally {
            _readLock.unlock();
        }
    }
    /**
     * Retrieves the sharedResource.  Pulls from the database if needed.
     */
    public SharedResource getSharedResource() {
        synchronized (_hasLoadedSharedResource) {
            if (!_hasLoadedSharedResource.getAndSet(true)) {
                if (_sharedResource != null) {
                    synchronized (SharedResource.DATABASE_LOCK) {
                        try {
                            // Same lazy load as getArticle: one try only, and a missing row leaves
                            // null.
                            _sharedResource = SharedResource.getDao().queryForId(_sharedResource.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load SharedResource from Database");
                        }
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _sharedResource;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns a value indicating the symbolic link from the download source.
     *
     * @return The symbolicLinkFrom
     */
    public File getSymbolicLinkFrom() {
        _readLock.lock();
        try {
            return _symbolicLinkFrom;
        } finally {
            _readLock.unlock();
        }
    }
    /**
     * Returns a value indicating the symbolic link to the link target.
     *
     * @return The symbolicLinkTo
     */
    public File getSymbolicLinkTo() {
        _readLock.lock();
        try {
            return _symbolicLinkTo;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     *  ORMLite doesn't support injection, so post construction is applied manually.
     *  Create all non-database objects here.
     */
    @Override
    public void postConstruct() {
        // Set first so a second call is refused by shouldPostConstruct even if link creation below
        // throws.
        _hasPostConstructed = true;
        /*
         *  Only create the symbolic links if we don't already have them.
         */
        if (_symbolicLinkFrom == null && _resource != null) {
            // Needs _resource; the ORM constructor leaves it null, so postConstruct on such rows
            // keeps the stored link path as it is.
            _symbolicLinkFrom = createSymbolicLinkFrom(_resource);
        }
        if (_symbolicLinkTo == null) {
            // Loads nothing itself; for a loaded row, _sharedResource may still hold only its id
            // unless getSharedResource ran first.
            _symbolicLinkTo = createSymbolicLinkTo(_sharedResource);
        }

        _changedSignal = _signalFactory.createSignal();
    }

    /**
     * Persist this object to the database
     *
     * @throws java.sql.SQLException If there is an issue persisting this entity
     */
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // Write through semantics on persisted - Only persist if not persisted previously
            if (!_persisted.getAndSet(true)) {
                // Never persist once deletion has been requested.
                if (!_unpersisted.get()) {
                    // The class-wide lock keeps DAO writes for this table one at a time across
                    // instances.
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException e) {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    /* ----------------- OperationOwner Handling ---------------- */

    /**
     * Gets the currently running state changing operation.
     *
     * @return The operation that is currently running. Might be null.
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }
    /**
     * Registers the operation with this owner.
     *
     * @param op Register this operation.
     */
    @Override
    public void registerOperation(Operation<?> op) {
        _operationOwnerDelegate.registerOperation(op);
    }
    /**
     * Called when an operation completes.
     * @param op The completed operation.
     */
    @Override
    public void operationComplete(Operation<?> op) {
        _operationOwnerDelegate.operationComplete(op);
    }
    /**
     * Determines if the provided key is valid.
     *
     * @param key The key to validate.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
    /**
     * Creates the symbolic link file for the link target (resource), named after the last path segment
     * of its delivery URL in the external files directory.
     *
     * @param resource The Resource from which we get the URI for the link target.
     * @return the link file, or null if the delivery URL cannot be created
     */
    private File createSymbolicLinkFrom(Resource resource) {
        Uri deliveryUri;
        File symbolicLinkFrom = null;
        String path;
        try {
            // The delivery URL is built from the resource href; an IOException yields null,
            // leaving the link unset.
            deliveryUri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
        } catch (IOException e) {
            return symbolicLinkFrom;
        }
        // The file name is the URL's last path segment; for example ".../assets/img.png" gives
        // "img.png".
        path = deliveryUri.getLastPathSegment();
        File externalFilesDirectory = StorageUtils.getFilesRoot(MainApplication.getAppContext());
        symbolicLinkFrom = new File(externalFilesDirectory, path);
        return symbolicLinkFrom;
    }
    /**
     * Creates the symbolic link file for the download target (sharedResource), named after its local
     * storage ID in the external files directory.
     *
     * @param sharedResource The SharedResource from which we get the local storage ID for the link target.
     * @return the link file for the download target
     */
    private File createSymbolicLinkTo(SharedResource sharedResource) {
        // The link file is named by the shared resource's local storage id inside the app's
        // external files directory.
        String path = sharedResource.getLocalStorageId();
        File externalFilesDirectory = StorageUtils.getFilesRoot(MainApplication.getAppContext());
        File symbolicLinkTo = new File(externalFilesDirectory, path);
        return symbolicLinkTo;
    }
}
