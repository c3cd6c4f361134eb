/*
 * Persisted entitlement record for one product, stored through ORMLite with productId as its key.
 * Instances come from an EntitlementDescriptor or from the package-private no-arg constructor.
 * Only instances with an access ticket count as entitlements and can be cached, saved or deleted.
 * Field access goes through a read/write lock, saves and deletes also serialize on a per-instance
 * monitor, and the shared DAO depends on Entitlement$$StaticInjection having set the persistence
 * manager first.
 */
package com.quaroria.jones.entitlement;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class Entitlement implements Persistent {

    /**
     * Static, so it is set once by Entitlement$$StaticInjection.inject rather than per instance.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and shared by all instances afterwards.
     */
    static Dao<Entitlement, String> _dao = null;
    public static Dao<Entitlement, String> getDao() throws SQLException {

        if (_dao == null) {
            _dao = _persistenceManager.createDao(Entitlement.class);
        }

        return _dao;
    }

    /**
     * Primary key: persist replaces any stored row with the same productId, and postConstruct
     * caches the instance under this value.
     */
    @DatabaseField(columnName = "productId", id = true) private String _productId = null;
    /**
     * Sources are kept as one comma-joined string, for example [web, store] becomes "web,store";
     * null means no sources.
     */
    @DatabaseField(columnName = "sources") private String _sources = null;
    @DatabaseField(columnName = "subscriberId") private String _subscriberId = null;
    @DatabaseField(columnName = "subscriberType") private String _subscriberType = null;
    /**
     * isExpired compares these with System.currentTimeMillis, so they hold milliseconds.
     */
    @DatabaseField(columnName = "duration") private long _duration = 0;
    @DatabaseField(columnName = "timeStamp") private long _timeStamp = 0;
    @DatabaseField(columnName = "accessTicket") private String _accessTicket = null;
    @DatabaseField(columnName = "signature") private String _signature = null;
    @DatabaseField(columnName = "signingKeyId") private String _signingKeyId = null;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Serializes this instance's DAO calls; persist holds only the read lock, so this monitor is
     * what keeps two concurrent persists apart.
     */
    private final Object _persistenceLock = new Object();

    private boolean _hasPostConstructed = false;

    /**
     * Used by Entitlement$$InjectAdapter.get; every field keeps its default, so the object is not
     * an entitlement until the fields are filled.
     */
    Entitlement() {
        super();
    }

    public Entitlement(EntitlementDescriptor entitlementDescriptor) {
        super();

        if (entitlementDescriptor != null) {
            _productId = entitlementDescriptor.productId;
            _subscriberId = entitlementDescriptor.subscriberId;
            _subscriberType = entitlementDescriptor.subscriberType;
            _duration = entitlementDescriptor.duration;
            _timeStamp = entitlementDescriptor.timeStamp;
            _accessTicket = entitlementDescriptor.accessTicket;
            _signature = entitlementDescriptor.signature;
            _signingKeyId = entitlementDescriptor.signingKeyId;
            setSources(entitlementDescriptor.sources);
        } else {
            // An instance with no descriptor is marked as already post-constructed, so
            // shouldPostConstruct returns false for it.
            _hasPostConstructed = true;
        }
    }

    /**
     * A non-null access ticket is the gate for postConstruct, persist and unpersist.
     */
    public boolean isEntitlement() {
        return _accessTicket != null;
    }

    public void setSources(List<String> sources) {
        _writeLock.lock();
        try {
            // Null and empty lists both store null, which getSources turns back into an empty
            // list.
            if (sources != null && sources.isEmpty() == false) {
                _sources = Joiner.on(',').join(sources);
            } else {
                _sources = null;
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public String getProductId() {
        _readLock.lock();
        try {
            return _productId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberId() {
        _readLock.lock();
        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberType() {
        _readLock.lock();
        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAccessTicket() {
        _readLock.lock();
        try {
            return _accessTicket;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSignature() {
        _readLock.lock();
        try {
            return _signature;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSigningKeyId() {
        _readLock.lock();
        try {
            return _signingKeyId;
        } finally {
            _readLock.unlock();
        }
    }

    public List<String> getSources() {
        _readLock.lock();
        try {
            if (_sources != null) {
                // Returns a new list on each call, so callers cannot change the stored value
                // through it. A source that itself contains a comma comes back as separate
                // entries.
                return Lists.newArrayList(Splitter.on(',').split(_sources));
            } else {
                return new ArrayList<String>();
            }
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String toString() {
        return _accessTicket;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entitlements hash alike.
        return Objects.hashCode(_productId, _accessTicket);
    }

    @Override
    public boolean equals(Object entitlement) {
        boolean isEqual = false;

        if (entitlement instanceof Entitlement) {
            Entitlement testEntitlement = (Entitlement)entitlement;

            // Identity is productId plus access ticket; fields such as the timestamps or the
            // signature don't count.
            isEqual = Objects.equal(_productId, testEntitlement._productId)
                && Objects.equal(_accessTicket, testEntitlement._accessTicket);
        }

        return isEqual;
    }

    public boolean isExpired() {
        _readLock.lock();
        try {
            // Expired once more than duration ms have passed since timeStamp. For example, with
            // timeStamp 1000 and duration 500, a time of 1500 is not expired and 1501 is.
            return (System.currentTimeMillis() - _timeStamp) > _duration;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct() {

        if (isEntitlement()) {
            _hasPostConstructed = true;

            try {
                // Get the DAO
                Dao<Entitlement, String> dao = getDao();

                // Assumes the DAO's object cache is a ModelObjectCache and stores this instance
                // under productId.
                ModelObjectCache cache = (ModelObjectCache) dao.getObjectCache();
                cache.silentPut(Entitlement.class, _productId, this);
            } catch (SQLException exception) {
                DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to add an Entitlement to the ModelObjectCache");
            }
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    public void persist() {
        if (isEntitlement()) {
            // The read lock keeps setSources and unpersist from running while the row is written,
            // yet still lets getters run.
            _readLock.lock();
            try {
                synchronized (_persistenceLock) {
                    try {
                        // Inserts the row, or replaces the one keyed by this productId; SQL errors
                        // are logged, not thrown.
                        getDao().createOrUpdate(this);
                    } catch (SQLException exception) {
                        DpsLog.e(DpsLogCategory.DATABASE, exception, "Unable to persist entitlement to database");
                    }
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    public void unpersist() {
        if (isEntitlement()) {
            // The write lock keeps any getter, setSources or persist on this instance from
            // overlapping the delete.
            _writeLock.lock();
            try {
                synchronized (_persistenceLock) {
                    try {
                        getDao().delete(this);
                    } catch (SQLException exception) {
                        DpsLog.e(DpsLogCategory.DATABASE, exception, "Unable to remove entitlement from database");
                    }
                }
            } finally {
                _writeLock.unlock();
            }
        }
    }
}
