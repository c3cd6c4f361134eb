/*
 * Holds the identity and version fields shared by every delivery-service entity, stored through
 * ORMLite, along with the logic that keeps them current. A new object is built from a descriptor
 * or loaded from a row, and either way postConstruct must run to create the changed signal. Later
 * descriptors go through updateWith, which records each changed field as a PropertyChange, marks
 * the object unpersisted and announces the list. persist then writes the row once per round of
 * changes. Refreshes and other modifying work run as operations registered with the owner
 * delegate, and updateWith demands one of their ModificationKeys.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationOwner;
import com.quaroria.jones.operation.OperationOwnerDelegate;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Persisted base of every entity the delivery service describes. The database id is
 * "Type::::selfHref", so the type and self href are read back from the id; that is also what lets
 * ORMLite's id-only stubs of foreign Entity fields (UnversionedReference) name their table.
 * Getters take _readLock, updates take _writeLock, and changes go out on the changed signal once
 * the lock is released.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent {

    /**
     * getType and getSelfHref split the id at the first occurrence, so for "Layout::::a::::b" the
     * type is "Layout" and the self href is "a::::b".
     */
    private static final String ID_SEPARATOR = "::::";

    /**
     * Looks an entity up by its database id in the table of the given type ("Article",
     * "Collection", ...). FilteredCollection and Banner ids go through ContentElement.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T queryForId(String id, String type) throws SQLException {
        // Each of these tables is queried while holding that class's DATABASE_LOCK; every other
        // type name goes to ContentElement.
        switch (type) {
            case "Publication":
                synchronized (Publication.DATABASE_LOCK) { return (T) Publication.getDao().queryForId(id); }
            case "Layout":
                synchronized (Layout.DATABASE_LOCK) { return (T) Layout.getDao().queryForId(id); }
            case "CardTemplate":
                synchronized (CardTemplate.DATABASE_LOCK) { return (T) CardTemplate.getDao().queryForId(id); }
            case "SharedResource":
                synchronized (SharedResource.DATABASE_LOCK) { return (T) SharedResource.getDao().queryForId(id); }
            default:
                return (T) ContentElement.queryById(id, type);
        }
    }

    /**
     * Filled by injection, which must happen before postConstruct, refresh or persist use them.
     */
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject EntityFactory _entityFactory;

    /**
     * The primary key, made of the type prefix plus the self href; equals and hashCode rely on it
     * not changing after construction.
     */
    @DatabaseField(columnName = "id", id = true) protected String _id;
    @DatabaseField(columnName = "entityId") private String _entityId;
    @DatabaseField(columnName = "publicationId") private String _publicationId;
    @DatabaseField(columnName = "latestVersion") protected String _latestVersionHref;
    @DatabaseField(columnName = "name") private String _name;
    @DatabaseField(columnName = "version") private String _version;
    @DatabaseField(columnName = "published") private Date _published;
    @DatabaseField(columnName = "created") private Date _created;
    @DatabaseField(columnName = "modified") private Date _modified;
    /**
     * A descriptor with no isShell value gives false at construction, while updateWith leaves the
     * field as it is in that case.
     */
    @DatabaseField(columnName = "isShell") private boolean _isShell;

    /** Sideloaded entities come from local files and are never refreshed from the service. */
    private boolean _isSideloaded = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /** False while the object holds changes that are not in its row yet. */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Neither this nor _isSideloaded is a database column, so objects read from rows start with
     * both false.
     */
    protected boolean _hasPostConstructed = false;
    /**
     * Null until postConstruct runs; getChangedSignal returns it as is, and updateWith dispatches
     * on it whenever it reports changes.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
    /** Makes concurrent refresh() callers share one operation. */
    protected final Object _refreshLock = new Object();

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /** For ORMLite and the injection adapters; fields come from the row. */
    protected Entity() {}

    protected Entity(EntityDescriptor desc) {
        // Calls getType before _id exists, so the id's prefix comes from the subclass's constant
        // type.
        _id = getType() + ID_SEPARATOR + desc.selfHref;
        _entityId = desc.entityId;
        _publicationId = desc.publicationId;
        _name = desc.name;
        _version = desc.version;
        _published = desc.published;
        _created = desc.created;
        _modified = desc.modified;
        _isShell = desc.isShell != null && desc.isShell;
        _isSideloaded = desc.isSideloaded;
        _latestVersionHref = getLatestVersionHrefFromDesc(desc);
    }

    private static String getLatestVersionHrefFromDesc(EntityDescriptor desc) {
        // Null when the descriptor has no links map or no "latestVersion" entry; updateWith then
        // keeps the stored href.
        LinkDescriptor link = desc.links == null ? null : desc.links.get("latestVersion");
        return link == null ? null : link.href;
    }

    @Override
    public boolean shouldPostConstruct() {
        // True only until postConstruct has run once on this object.
        return !_hasPostConstructed;
    }

    /**
     * Runs after injection, for new objects and for rows loaded through the ModelObjectCache.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    /**
     * The table name, the prefix of the id. Concrete entities return it as a constant.
     */
    public String getType() {
        _readLock.lock();
        try {
            // For "Article::::h" the separator starts at index 7 and the type is "Article"; an id
            // without a separator, or no id at all, gives null.
            int index = _id == null ? -1 : _id.indexOf(ID_SEPARATOR);
            return index < 0 ? null : _id.substring(0, index);
        } finally { _readLock.unlock(); }
    }

    /**
     * The monitor of the concrete type's table; the base class has none.
     */
    protected Object getDatabaseLock() {
        // Subclasses override this and getInternalDao, and persist synchronizes on the returned
        // object.
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from the base class: Entity");
        return null;
    }

    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    /**
     * Parses a delivery service response for this kind of entity.
     */
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        return null;
    }

    /**
     * Applies the identity fields of a newer descriptor of the same entity. Null fields leave the
     * value as it is. The key must come from an operation this entity handed it to.
     */
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
                                              boolean suppressChangeSignal) {
        // Checked before any lock is taken, so a caller without the key changes nothing and gets
        // IllegalArgumentException.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        final List<PropertyChange<T>> changes = new ArrayList<>();
        _writeLock.lock();
        try {
            // Each field is compared and copied only when the descriptor supplies a differing
            // value. A name of "B" over a stored "A" adds one change from "A" to "B", while a null
            // name adds nothing.
            if (desc.isShell != null && desc.isShell != _isShell) {
                changes.add(new PropertyChange<T>((T) this, "isShell", _isShell, desc.isShell, caller));
                _isShell = desc.isShell;
            }
            if (desc.name != null && !desc.name.equals(_name)) {
                changes.add(new PropertyChange<T>((T) this, "name", _name, desc.name, caller));
                _name = desc.name;
            }
            if (desc.version != null && !desc.version.equals(_version)) {
                changes.add(new PropertyChange<T>((T) this, "version", _version, desc.version, caller));
                _version = desc.version;
            }
            String latestVersionHref = getLatestVersionHrefFromDesc(desc);
            if (latestVersionHref != null && !latestVersionHref.equals(_latestVersionHref)) {
                changes.add(new PropertyChange<T>((T) this, "latestVersionHref", _latestVersionHref, latestVersionHref, caller));
                _latestVersionHref = latestVersionHref;
            }
            if (desc.published != null && !desc.published.equals(_published)) {
                changes.add(new PropertyChange<T>((T) this, "published", _published, desc.published, caller));
                _published = desc.published;
            }
            if (desc.created != null && !desc.created.equals(_created)) {
                changes.add(new PropertyChange<T>((T) this, "created", _created, desc.created, caller));
                _created = desc.created;
            }
            if (desc.modified != null && !desc.modified.equals(_modified)) {
                changes.add(new PropertyChange<T>((T) this, "modified", _modified, desc.modified, caller));
                _modified = desc.modified;
            }
            // Marking the object unpersisted only when something changed lets the next persist
            // write the row, and persist skips the write otherwise.
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        // With suppressChangeSignal the changes are still applied, marked unpersisted and
        // returned; only the announcement is skipped.
        if (!changes.isEmpty() && !suppressChangeSignal) {
            _changedSignal.dispatch(changes);
        }
        return changes;
    }

    /**
     * True when the descriptor describes this very version (same type and self href).
     */
    public boolean isSame(EntityDescriptor desc) {
        // Compares full ids, so the same self href under another type counts as a different
        // entity.
        return getId().equals(getType() + ID_SEPARATOR + desc.selfHref);
    }

    /**
     * True when the descriptor carries this entity's version, so it brings nothing new even if it
     * came from another href.
     */
    public boolean isSimilar(EntityDescriptor desc) {
        // A descriptor without a version is never similar.
        return desc.version != null && desc.version.equals(getVersion());
    }

    /**
     * Starts a refresh from the delivery service, or returns the one already running.
     */
    public EntityRefreshOperation refresh() {
        // Holding _refreshLock from the check until the start means two concurrent callers cannot
        // both create a refresh. A state-changing operation of another kind does not prevent a new
        // refresh.
        synchronized (_refreshLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof EntityRefreshOperation) {
                return (EntityRefreshOperation) op;
            }
            EntityRefreshOperation operation = _operationFactory.createEntityRefreshOperation(this);
            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return operation;
        }
    }

    /**
     * Writes the row when something changed since the last write. It takes none of this entity's
     * locks: a collection's update holds its write lock while the factory, under its own locks,
     * creates and persists elements that can include that collection. An update that ends after
     * the write marks the entity unpersisted again.
     */
    @SuppressWarnings("unchecked")
    public void persist() throws SQLException {
        // getAndSet claims the write before it happens, so among several concurrent callers only
        // one writes. If the write fails, the flag goes back to false so a later call retries.
        if (!_persisted.getAndSet(true)) {
            synchronized (getDatabaseLock()) {
                try {
                    getInternalDao().createOrUpdate((T) this);
                } catch (SQLException e) {
                    _persisted.set(false);
                    throw e;
                }
            }
        }
    }

    public void backgroundPersist() {
        // Runs persist on the executor. A failure is only logged, and the flag reset inside
        // persist lets a later call try again.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s", Entity.this);
                }
            }
        });
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * The reference to the publication this entity belongs to; for a publication, its own.
     */
    @SuppressWarnings("unchecked")
    public UnversionedReference<Publication> getPublication() {
        // A publication wraps itself in an unversioned reference keyed by its entity id; every
        // other entity returns the application's current publication.
        if (this instanceof Publication) {
            return _entityFactory.getOrCreateUnversionedReference(getEntityId(), (Publication) this);
        }
        return MainApplication.getPublication();
    }

    public String getId() {
        _readLock.lock();
        try { return _id; }
        finally { _readLock.unlock(); }
    }

    public String getSelfHref() {
        _readLock.lock();
        try {
            if (_id == null) {
                return null;
            }
            int index = _id.indexOf(ID_SEPARATOR);
            // For "Article::::h" this returns "h"; an id with no separator is returned whole.
            return index < 0 ? _id : _id.substring(index + ID_SEPARATOR.length());
        } finally { _readLock.unlock(); }
    }

    public String getEntityId() {
        _readLock.lock();
        try { return _entityId; }
        finally { _readLock.unlock(); }
    }

    public String getLatestVersionHref() {
        _readLock.lock();
        try { return _latestVersionHref; }
        finally { _readLock.unlock(); }
    }

    public String getName() {
        _readLock.lock();
        try { return _name; }
        finally { _readLock.unlock(); }
    }

    public String getVersion() {
        _readLock.lock();
        try { return _version; }
        finally { _readLock.unlock(); }
    }

    public Date getPublished() {
        _readLock.lock();
        try { return _published; }
        finally { _readLock.unlock(); }
    }

    public Date getCreated() {
        _readLock.lock();
        try { return _created; }
        finally { _readLock.unlock(); }
    }

    public Date getModified() {
        _readLock.lock();
        try { return _modified; }
        finally { _readLock.unlock(); }
    }

    /**
     * Boxes the primitive, so this never returns null.
     */
    public Boolean isShell() {
        _readLock.lock();
        try { return _isShell; }
        finally { _readLock.unlock(); }
    }

    public boolean isSideloaded() {
        // Read without the lock, since only the constructor sets it.
        return _isSideloaded;
    }

    //////////////////////////
    // OperationOwner API
    //////////////////////////

    public Map<String, Operation<?>> getCurrentOperations() {
        // All owner methods forward to the one delegate, which tracks this entity's operations and
        // validates their keys.
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Two objects are the same entity version when they share class and database id. The id does
     * not change after construction, so no lock is taken.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means a subclass instance never equals a base-class instance with
        // the same id.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return Objects.equal(_id, ((Entity<?>) o)._id);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, and returns 0 for an object with no id yet.
        return _id == null ? 0 : _id.hashCode();
    }

    @Override
    public String toString() {
        // Prints the type and then the full id, which repeats the type as its prefix.
        return "[" + getType() + ' ' + getId() + "]";
    }
}
