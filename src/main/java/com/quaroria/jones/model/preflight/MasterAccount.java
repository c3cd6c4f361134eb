/*
 * Stores an account's id, title, permissions and list of PreflightPublications as one ORMLite row,
 * with the two lists saved as serialized columns. A shared DAO is created lazily from the
 * statically injected PersistenceManager and reused by every instance. persist writes the row once
 * per successful attempt, holding a static lock around the DAO write, and backgroundPersist runs
 * that on the injected executor. postConstruct registers the loaded object in the DAO's
 * ModelObjectCache, and accounts sort by title ignoring case.
 */
package com.quaroria.jones.model.preflight;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {

  @Inject
  static PersistenceManager _persistenceManager;
  
  static Dao<MasterAccount, String> _dao = null;
  /**
   * Held around the DAO write in persist, so writes from different accounts do not run at the same
   * time.
   */
  public static final Object DATABASE_LOCK = new Object();
  /**
   * Creates the DAO on the first call and returns the same one afterwards; _persistenceManager
   * must have been set by static injection before that first call.
   */
  public static Dao<MasterAccount, String> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(MasterAccount.class);
    }
    return _dao;
  }

  @Inject
  BackgroundExecutor _executor;
  
  protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _readLock = _lock.readLock();
  protected final Lock _writeLock = _lock.writeLock();
  private boolean _hasPostConstructed = false;
  protected final AtomicBoolean _persisted = new AtomicBoolean(false);
  private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
  
  /**
   * Required for ORMLite.
   */
  public MasterAccount() {
  }
  
  /**
   * Accounts made here get no executor from this constructor, so backgroundPersist needs members
   * injection to have set _executor first.
   */
  public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
    _id = id;
    _title = title;
    _permissions = permissions;
    _publications = publications;
  }

  @DatabaseField(columnName = "id", id = true)
  private String _id;
  
  public String getTitle() {
    return _title;
  }
  
  @DatabaseField(columnName = "title")
  private String _title;
  
  public List<String> getPermissions() {
    return _permissions;
  }
  
  /**
   * Saved as one serialized value, which is why PreflightPublication defines its own writeObject
   * and readObject.
   */
  @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
  private ArrayList<String> _permissions;
  
  public List<PreflightPublication> getPublications() {
    return _publications;
  }
  
  @DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
  private ArrayList<PreflightPublication> _publications;
  
  @Override
  public void postConstruct() {
    // Set before the cache put, so shouldPostConstruct returns false afterwards even if the put
    // fails.
    _hasPostConstructed = true;
    try {
      ((ModelObjectCache) getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
    }
  }
  
  @Override
  public boolean shouldPostConstruct() {
    return !_hasPostConstructed;
  }
  
  public void persist() throws SQLException {
    _readLock.lock();
    try {
      // getAndSet marks the account persisted before the write runs, so concurrent or repeated
      // calls write at most once; the mark is cleared again if createOrUpdate throws.
      if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
        synchronized (DATABASE_LOCK) {
          try {
            getDao().createOrUpdate(this);
          } catch (SQLException | RuntimeException e) {
            _persisted.set(false);
            throw e;
          }
        }
        DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
      }
    } finally {
      _readLock.unlock();
    }
  }
  
  /**
   * Returns at once; an SQLException from the queued persist is logged rather than thrown.
   */
  public void backgroundPersist() {
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          persist();
        } catch (SQLException e) {
          DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", MasterAccount.this);
        }
      }
    });
  }
  
  @Override
  public int compareTo(MasterAccount another) {
    // Compares titles ignoring case, so "alpha" sorts before "Beta" with a negative result.
    return _title.compareToIgnoreCase(another._title);
  }
}
