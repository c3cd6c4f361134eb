/*
 * Holds a layout entity's grid and appearance settings, stored as ORMLite columns, along with the
 * card templates linked to it through join rows. A Layout is built either empty, for ORMLite
 * loading, or from a descriptor. postConstruct then registers it in the object cache and, for a
 * new layout, creates its template joins and persists them in the background. updateWith applies a
 * descriptor under the write lock, records each changed property and dispatches the changes once;
 * getters read under the read lock. Refresh reuses a running layout refresh, and templates are
 * loaded lazily from the database.
 */
package com.quaroria.jones.model;

import android.graphics.Color;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.LayoutCardTemplate;
import com.quaroria.jones.model.vo.CardTemplateDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LayoutDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.operation.refresh.LayoutRefreshOperation;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent {

    /**
     * *********************************************************************************************
     * *********************************************************************************************
     *
     * Static stuff
     *
     * *********************************************************************************************
     * *********************************************************************************************
     */

    // The object used to synchronize all persistence methods/calls.
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Shared by all layouts; null until getDao first runs.
     */
    static Dao<Layout, String> _dao = null;
    /**
     * Static, so it is filled by the static injection step rather than per instance, and it must
     * be set before getDao is first called.
     */
    @Inject static PersistenceManager _persistenceManager;

    /** Constructs a Dao for this class type. */
    public static Dao<Layout, String> getDao() throws SQLException {
        // Built on the first call and reused afterwards, so every layout shares one Dao for the
        // table named Layout.
        if (_dao == null) { _dao = _persistenceManager.createDao( Layout.class, "Layout" );
        }
        return _dao;
    }

    /**
     * *********************************************************************************************
     * *********************************************************************************************
     *
     * Instance stuff
     *
     * *********************************************************************************************
     * *********************************************************************************************
     */

    @Inject EntityFactory _entityFactory;
    /**
     * Package-private, like _entityFactory above, because the injection adapter in this package
     * assigns these fields directly.
     */
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject SignalFactory _signalFactory;

    /**
     * Join rows linking this layout to its card templates. Filled by postConstruct, updateWith or
     * the first getCardTemplates call, and handed to callers as is.
     */
    private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
    /**
     * Template descriptors from the constructing descriptor; read only by postConstruct, and null
     * for layouts made with the no-arg constructor.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;
    private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean( false );
    /**
     * False only for layouts made with the no-arg constructor, which makes the first
     * getCardTemplates call query the database; layouts built from a descriptor already hold their
     * templates.
     */
    private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean( false );

    @DatabaseField(columnName = "layoutType") private String _layoutType;
    @DatabaseField(columnName = "cellsPerRow") private int _cellsPerRow;
    @DatabaseField(columnName = "lateralMargin") private String _lateralMargin;
    @DatabaseField(columnName = "topMargin") private String _topMargin;
    @DatabaseField(columnName = "gutter") private String _gutter;
    @DatabaseField(columnName = "cellAspectRatio") private float _cellAspectRatio;
    /**
     * An Android color int; Color.TRANSPARENT when the descriptor gives none.
     */
    @DatabaseField(columnName = "backgroundColor") private int  _backgroundColor;
    @DatabaseField(columnName = "useBackgroundImage") private boolean _useBackgroundImage;

    public Layout() {
        // no-arg constructor for ORMLite to use...
    }

    /**
     * The Entity constructor runs first with the same descriptor. Both loaded flags are then set,
     * so getCardTemplates never queries the database for this instance.
     */
    public Layout(LayoutDescriptor desc) {
        super(desc);
        _layoutType = desc.layoutType;
        _cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
        _lateralMargin = desc.lateralMargin;
        _topMargin = desc.topMargin;
        _gutter = desc.gutter;
        _cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
        _backgroundColor = desc.backgroundColor != null ? desc.backgroundColor.intValue() : Color.TRANSPARENT;
        _useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);
        // Inline templates take precedence; otherwise they come from the otherData of the
        // cardTemplates link. With neither, the field stays null and postConstruct creates no
        // joins.
        if (desc.cardTemplates != null) {
            _cardTemplateDescriptors = desc.cardTemplates;
        } else if (desc.links.get("cardTemplates") != null) {
            _cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");
        }
        _hasLoadedTemplates.set(true);
        _hasLoadedPublication.set(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // The invalidate signal exists only from here on; calling invalidate or
        // getInvalidateSignal before postConstruct finds it null.
        _invalidateSignal = _signalFactory.createSignal();

        // Registers this instance in the Dao's object cache under its class and id; a failure is
        // only logged, and postConstruct carries on.
        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut( Layout.class, getId(), this );
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
        }

        // Only a layout not yet persisted that came with template descriptors builds joins here.
        if (!_persisted.get() && _cardTemplateDescriptors != null) {
            for (CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
                // Templates and joins are obtained on this thread, so _templates is complete when
                // postConstruct returns; only the database writes go to the executor.
                final CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                final LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                _templates.add(join);
            }

            // Each join is written before its template, and a failure on one pair is logged
            // without stopping the rest.
            _executor.execute(new Runnable() {
                                  @Override
                                  public void run() {
                                      for (final LayoutCardTemplate join : _templates) {
                                          try {
                                              join.persist();
                                              join.getCardTemplate().persist();
                                          } catch (SQLException e) {
                                              DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                                          }
                                      }
                                  }
                              }
            );
        }
    }

    @Override
    public String getType() {
        return "Layout";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseLayout(json);
    }

    @Override
    public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
                                                   boolean suppressChangeSignal) {
        // Fails fast on any other descriptor type, before any lock is taken.
        if (!(desc instanceof LayoutDescriptor)) {
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
        }

        final LayoutDescriptor layoutDescriptor = (LayoutDescriptor)desc;
        _writeLock.lock();

        // Passes true for suppressChangeSignal. This list then also receives the layout's own
        // changes, so the one dispatch below covers both.
        final List<PropertyChange<Layout>> changeList = super.updateWith(key, caller, desc, true);

        try {
            // Each block follows one rule: a null descriptor value leaves the field alone, an
            // equal value records nothing, and a different value is recorded with old and new
            // before it is stored. With cellAspectRatio 1.5 against a stored 1.0, one change from
            // 1.0 to 1.5 is added and the field becomes 1.5; a value of 1.0 adds nothing.
            if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType)) {
                changeList.add(new PropertyChange<Layout>(this, "layoutType",
                        _layoutType,
                        layoutDescriptor.layoutType,
                        caller));
                _layoutType = layoutDescriptor.layoutType;
            }

            if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) {
                changeList.add(new PropertyChange<Layout>(this, "cellsPerRow",
                        _cellsPerRow,
                        layoutDescriptor.cellsPerLine,
                        caller));
                _cellsPerRow = layoutDescriptor.cellsPerLine;
            }

            if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin)) {
                changeList.add(new PropertyChange<Layout>(this, "lateralMargin",
                        _lateralMargin,
                        layoutDescriptor.lateralMargin,
                        caller));
                _lateralMargin = layoutDescriptor.lateralMargin;
            }

            if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin)) {
                changeList.add(new PropertyChange<Layout>(this, "topMargin",
                        _topMargin,
                        layoutDescriptor.topMargin,
                        caller));
                _topMargin = layoutDescriptor.topMargin;
            }

            if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter)) {
                changeList.add(new PropertyChange<Layout>(this, "gutter",
                        _gutter,
                        layoutDescriptor.gutter,
                        caller));
                _gutter = layoutDescriptor.gutter;
            }

            if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) {
                changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio",
                        _cellAspectRatio,
                        layoutDescriptor.cellAspectRatio,
                        caller));
                _cellAspectRatio = layoutDescriptor.cellAspectRatio;
            }

            if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor)) {
                changeList.add(new PropertyChange<Layout>(this, "backgroundColor",
                        _backgroundColor,
                        layoutDescriptor.backgroundColor,
                        caller));
                _backgroundColor = layoutDescriptor.backgroundColor;
            }

            if (layoutDescriptor.useBackgroundImage != null && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) {
                changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage",
                        _useBackgroundImage,
                        layoutDescriptor.useBackgroundImage,
                        caller));
                _useBackgroundImage = layoutDescriptor.useBackgroundImage;
            }

            // A cardTemplates link replaces the whole join list, persisting each template and then
            // its join on this thread while the write lock is held. A pair that fails to persist
            // is logged and left out. Template changes add nothing to changeList, so on their own
            // they neither clear the persisted flag nor fire the signal.
            if (desc.links.get("cardTemplates") != null) {
                final List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");
                _templates.clear();

                for (CardTemplateDescriptor ctd : cardTemplateDescriptors) {
                    try {
                        final CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                        final LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                        template.persist();
                        join.persist();
                        _templates.add(join);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                    }
                }
            }

            // Any recorded change, from the base class or from here, clears the persisted flag.
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            // Released before dispatch, so listeners run without the write lock. The signal also
            // fires if an exception escapes after changes were recorded, unless
            // suppressChangeSignal is true.
            _writeLock.unlock();
            if (!changeList.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeList);
            }
        }
        return changeList;
    }

    @Override
    public EntityRefreshOperation refresh() {
        // The lock keeps two callers from both finding no running refresh and each starting one.
        synchronized (_refreshLock) {
            Operation<?> op = this.getCurrentStateChangingOperation();
            EntityRefreshOperation operation;

            // A running layout refresh is shared. Any other current operation, or none, leads to a
            // new layout refresh started on _executor.
            if (op instanceof LayoutRefreshOperation) {
                operation = (LayoutRefreshOperation) op;
            } else {
                op = _operationFactory.createLayoutRefreshOperation(this);
                try {
                    op.start( _executor );
                } catch (Operation.DoubleStartException e) {
                    // This should never happen. (We handled if it is already running above.)
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                operation = (EntityRefreshOperation) op;
            }

            return operation;
        }
    }

    /**
     * This getter and the ones below take the read lock, so they see values written under the
     * write lock in updateWith.
     */
    public int getBackgroundColor() {
        _readLock.lock();
        try {
            return _backgroundColor;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage() {
        _readLock.lock();
        try {
            return _useBackgroundImage;
        } finally {
            _readLock.unlock();
        }
    }

    public int getCellsPerRow() {
        _readLock.lock();
        try {
            return _cellsPerRow;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLateralMargin() {
        _readLock.lock();
        try {
            return _lateralMargin;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTopMargin() {
        _readLock.lock();
        try {
            return _topMargin;
        } finally {
            _readLock.unlock();
        }
    }

    public String getGutter() {
        _readLock.lock();
        try {
            return _gutter;
        } finally {
            _readLock.unlock();
        }
    }

    public float getCellAspectRatio() {
        _readLock.lock();
        try {
            return _cellAspectRatio;
        } finally {
            _readLock.unlock();
        }
    }

    // Note: This method reads the templates from the database on its first call, unless they are already loaded
    public List<LayoutCardTemplate> getCardTemplates() {
        // Locking on the flag object makes concurrent first callers wait until the load finishes.
        // getAndSet flips the flag before the query, so a failed query is logged and not tried
        // again, which leaves the list empty.
        synchronized (_hasLoadedTemplates) {
            if (!_hasLoadedTemplates.getAndSet(true)) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    try {
                        _templates.clear();
                        // Fetches the join rows whose layoutId column matches this layout.
                        _templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
                    } catch (java.sql.SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
                    }
                }
            }
        }

        _readLock.lock();
        try {
            // Returns the live list, not a copy, so callers later see updateWith replacing the
            // templates.
            return _templates;
        } finally {
            _readLock.unlock();
        }
    }

    /** @returns true if this layout has the specified CardTemplate */
    public boolean hasTemplate(CardTemplate template) {
        // Loads the templates from the database on first use if needed, then compares each join's
        // template with equals; returns false when the layout has no templates.
        for (LayoutCardTemplate lct : getCardTemplates()) {
            if (lct.getCardTemplate().equals(template)) { return true; }
        }
        return false;
    }

    /** A signal that is dispatched when this layout is invalidated. */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;

    public Signal<Void> getInvalidateSignal() { return _invalidateSignal; }

    /**
     * Dispatches a null payload, since the signal carries no data.
     */
    public void invalidate() { _invalidateSignal.dispatch(null); }

    /**
     * Returns the same shared Dao as the static getDao.
     */
    @Override
    protected Dao<Layout, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Every layout shares the class-wide DATABASE_LOCK rather than using a per-instance lock.
     */
    @Override
    protected Object getDatabaseLock() { return DATABASE_LOCK; }
}
