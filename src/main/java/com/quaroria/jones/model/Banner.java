/*
 * Stores banner cards with ORMLite in their own table: the DAO is made on first use from the
 * injected PersistenceManager, and postConstruct places each object in the ModelObjectCache.
 * Values come from a BannerDescriptor parsed from JSON by the injected parser. updateWith merges a
 * newer descriptor under the write lock, records a PropertyChange for each field it alters and
 * marks the object unpersisted; then, outside the lock, it dispatches the changes unless asked not
 * to. Getters take the read lock.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.vo.BannerDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * A card in a collection that is not content to open: tapping it follows its web link (a navto:,
 * goto: or web URL) when its tap action is WEB_LINK.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {

    public enum TapAction {
        NONE("none"),
        WEB_LINK("webLink");

        /**
         * The delivery service's string; parse matches it exactly, case included, and toString
         * returns it.
         */
        public final String parseValue;

        TapAction(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Null gives null; an unknown value is logged and gives NONE.
         */
        public static TapAction parse(String value) {
            // Null means the descriptor left the field out, which updateWith treats as no change;
            // an unknown value gives NONE, which does replace the current action.
            if (value == null) {
                return null;
            }
            for (TapAction action : values()) {
                if (action.parseValue.equals(value)) {
                    return action;
                }
            }
            DpsLog.w(DpsLogCategory.PARSING, "Found invalid TapAction value on Banner: %s", value);
            return NONE;
        }

        @Override
        public String toString() {
            return parseValue;
        }
    }

    @Inject static PersistenceManager _persistenceManager;
    /**
     * Made by the first getDao call and reused after; _persistenceManager must be injected before
     * that call.
     */
    static Dao<Banner, String> _dao = null;
    /**
     * Returned by getDatabaseLock, so all Banners share one lock for database work.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<Banner, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Banner.class, "Banner");
        }
        return _dao;
    }

    @Inject EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "adType") private String _adType;
    @DatabaseField(columnName = "adCategory") private String _adCategory;
    @DatabaseField(columnName = "tapAction") private TapAction _tapAction;
    @DatabaseField(columnName = "webLinkUrl") private String _webLinkUrl;

    Banner() {}

    public Banner(BannerDescriptor desc) {
        super(desc);
        _adType = desc.adType;
        _adCategory = desc.adCategory;
        _tapAction = TapAction.parse(desc.tapAction);
        _webLinkUrl = getWebLinkUrlFromDesc(desc);
    }

    private static String getWebLinkUrlFromDesc(BannerDescriptor desc) {
        // No links, or none named webLink, gives a null URL.
        LinkDescriptor link = desc.links == null ? null : desc.links.get("webLink");
        return link == null ? null : link.href;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Puts this object in the DAO's object cache under its id; a database error is logged and
        // the object stays out of the cache.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Banner.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
        }
    }

    @Override
    public String getType() {
        return "Banner";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseBanner(json);
    }

    @Override
    public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
                                                   boolean suppressChangeSignal) {
        // Checked before locking, so a wrong descriptor fails without touching the lock.
        if (!(desc instanceof BannerDescriptor)) {
            throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
        }
        BannerDescriptor bannerDescriptor = (BannerDescriptor) desc;
        _writeLock.lock();
        final List<PropertyChange<Banner>> changes;
        // The base update runs with its signal suppressed so one dispatch covers base and banner
        // changes; if it throws, the lock is released here, because the finally below is not yet
        // in force.
        try {
            changes = super.updateWith(key, caller, desc, true);
        } catch (RuntimeException | Error e) {
            _writeLock.unlock();
            throw e;
        }
        try {
            // A null descriptor field keeps the current value; a different non-null one replaces
            // it, e.g. adType "a" to "b" records old "a", new "b".
            if (bannerDescriptor.adType != null && !bannerDescriptor.adType.equals(_adType)) {
                changes.add(new PropertyChange<Banner>(this, "adType", _adType, bannerDescriptor.adType, caller));
                _adType = bannerDescriptor.adType;
            }
            if (bannerDescriptor.adCategory != null && !bannerDescriptor.adCategory.equals(_adCategory)) {
                changes.add(new PropertyChange<Banner>(this, "adCategory", _adCategory, bannerDescriptor.adCategory, caller));
                _adCategory = bannerDescriptor.adCategory;
            }
            TapAction tapAction = TapAction.parse(bannerDescriptor.tapAction);
            if (tapAction != null && tapAction != _tapAction) {
                changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, caller));
                _tapAction = tapAction;
            }
            String webLinkUrl = getWebLinkUrlFromDesc(bannerDescriptor);
            if (webLinkUrl != null && !webLinkUrl.equals(_webLinkUrl)) {
                changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, webLinkUrl, caller));
                _webLinkUrl = webLinkUrl;
            }
            // Any change, from the base class or here, marks the object as not persisted.
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        // Dispatched after unlocking, so listeners are called without the write lock held.
        if (!changes.isEmpty() && !suppressChangeSignal) {
            _changedSignal.dispatch(changes);
        }
        return changes;
    }

    /**
     * A banner can be shown and tapped once it is no longer a shell.
     */
    public boolean isFunctional() {
        return !isShell();
    }

    public TapAction getTapAction() {
        _readLock.lock();
        try { return _tapAction; }
        finally { _readLock.unlock(); }
    }

    public String getWebLinkUrl() {
        _readLock.lock();
        try { return _webLinkUrl; }
        finally { _readLock.unlock(); }
    }

    @Override
    protected Dao<Banner, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }
}
