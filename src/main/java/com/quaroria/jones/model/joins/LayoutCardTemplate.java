/*
 * Maps one row of a link table pairing a Layout with a CardTemplate, stored through ORMLite with
 * an auto-increment id and a unique index on the layoutId and cardTemplateId pair. Rows read from
 * the database hold only id shells for both sides, which getLayout and getCardTemplate replace
 * with full objects on first access. postConstruct subscribes to the card template's change signal
 * so that width or height changes invalidate the layout. persist writes the row once per unsaved
 * state through the shared static DAO, which needs the statically injected persistence manager.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Class that starts as a join table for the Many-To-Many relationship between
 * {@link com.quaroria.jones.model.Layout} and {@link CardTemplate}.
 */
@DatabaseTable
public class LayoutCardTemplate implements Persistent {
    /**
     * Set by the static injector; getDao needs it before its first call.
     */
    @Inject static PersistenceManager   _persistenceManager;

    /**
     * Created by getDao on its first call and then shared by every instance.
     */
    static Dao<LayoutCardTemplate, Integer> _dao               = null;
    /**
     * Serializes this class's database writes in persist.
     */
    public static final Object              DATABASE_LOCK      = new Object();

    /**
     * Generated database identifier.
     */
    @DatabaseField(generatedId = true)
    private int                        _id;

    /**
     * Read by shouldPostConstruct so that callers which check it run postConstruct's handler
     * registration once per instance.
     */
    private boolean                    _hasPostConstructed            = false;
    protected final ReentrantReadWriteLock                      _lock                = new ReentrantReadWriteLock();
    protected final Lock                                        _readLock            = _lock.readLock();
    protected final Lock                                        _writeLock           = _lock.writeLock();
    /**
     * Flips to true on the first getLayout call so the database reload happens at most once; the
     * two-argument constructor starts it true because it receives full objects.
     */
    private AtomicBoolean                                       _hasLoadedLayout  = new AtomicBoolean(false);
    private AtomicBoolean                                       _hasLoadedCardTemplate  = new AtomicBoolean(false);

    /**
     * Starts false for new in-memory links so the first persist writes them; the ORMLite
     * constructor sets it true because the row already exists.
     */
    private AtomicBoolean                                       _persisted                     = new AtomicBoolean(false);
    /**
     * When true, persist writes nothing, whatever the state of _persisted.
     */
    protected final AtomicBoolean                               _unpersisted                   = new AtomicBoolean(false);

    /**
     * Added to the card template's change signal in postConstruct; each width or height change in
     * a dispatched batch invalidates the layout.
     */
    private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler                      = new Signal.Handler<List<PropertyChange<CardTemplate>>>()
                                                                                                 {
                                                                                                     @Override
                                                                                                     public void onDispatch(
                                                                                                         List<PropertyChange<CardTemplate>> data) {
                                                                                                         for (PropertyChange<CardTemplate> change : data) {
                                                                                                             // Other property names are ignored; a batch holding
                                                                                                             // both a width and a height change invalidates the
                                                                                                             // layout twice.
                                                                                                             if (change.getPropertyName().equals("width") || change.getPropertyName().equals("height")) {
                                                                                                                getLayout().invalidate();
                                                                                                             }
                                                                                                         }
                                                                                                     }
                                                                                                 };

    /**
     * Together with cardTemplateId this column forms a unique combination in queryIndex, so the
     * same pair cannot be stored twice; ORMLite stores only the foreign id.
     */
    @DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private Layout _layout;

    @DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private CardTemplate _cardTemplate;

    /**
     * Creates the DAO with an Integer id type on the first call and reuses it afterwards; an
     * SQLException from the persistence manager propagates to the caller.
     */
    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class,
                    Integer.class);
        }
        return _dao;
    }

    
    /**
     * Used when ORMLite builds instances from rows, so they start as already persisted with
     * references still unloaded.
     */
    LayoutCardTemplate(){
    	_persisted.set(true);
    }
    
    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate){
    	_layout = layout;
    	_cardTemplate = cardTemplate;
    	_hasLoadedLayout.set(true);
    	_hasLoadedCardTemplate.set(true);
    }
    
    /**
     * Get the Layout.
     * 
     * @return Layout
     */
    public Layout getLayout() {
        // getAndSet marks the load as done even if the query fails, so a failed reload is not
        // retried and the id-only shell stays; a null layout skips the query.
        if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    // If no row matches, queryForId returns null and the layout reference becomes
                    // null.
                    _layout = Layout.getDao().queryForId(_layout.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                            "Problem loading Layout reference");
                }
            }
        }

        // The reload above runs outside this lock, guarded only by Layout's database lock.
        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Get the CardTemplate associated with this LayoutCardTemplate.
     *
     * @return CardTemplate
     */
    public CardTemplate getCardTemplate() {
        // Same one-time lazy reload as getLayout, using CardTemplate's DAO and lock.
        if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    _cardTemplate = CardTemplate.getDao()
                        .queryForId(_cardTemplate.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                            "Failed to load CardTemplate from Database");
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

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }
    
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // getCardTemplate may query the database here on first use; a null card template makes
        // this line throw NullPointerException.
        getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
    }
    
    /**
     * Persist the LayoutCardTemplate.
     * 
     * @throws SQLException
     */
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet claims the write before it happens, so a concurrent second persist call
            // skips it; the write needs both an unsaved state and no unpersisted mark.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        // createOrUpdate inserts a new row or updates the one with this id.
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        // Rolls the flag back before rethrowing so a later persist call retries
                        // the write.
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
