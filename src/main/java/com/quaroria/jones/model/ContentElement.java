/*
 * Models a content item whose descriptive fields are ORMLite columns, and gives its subtypes
 * shared lookup, update, entitlement and purchase behavior. queryById resolves an id and a type
 * name first through the statically injected ModelObjectCache, then through the matching subtype's
 * DAO under that subtype's DATABASE_LOCK. updateWith merges a ContentDescriptor into the fields
 * under the inherited write lock and records each difference as a PropertyChange; it dispatches
 * them once after unlocking, while each field accessor reads under the read lock.
 * refreshEntitlements, refreshOffers and purchase each hold their own monitor, so they return a
 * matching operation already in progress where they find one.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.vo.ContentDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.PurchaseOperation;
import com.quaroria.jones.operation.RefreshEntitlementsOperation;
import com.quaroria.jones.operation.RefreshOffersOperation;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.PrimitiveUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The type parameter T is the concrete subtype, so PropertyChange lists and the DAO type of
 * getInternalDao are typed to it.
 */
public class ContentElement<T extends ContentElement> extends Entity<T> {

    /**
     * Shared by all instances and set only by ContentElement$$StaticInjection. queryByIdFromCache
     * dereferences it, so that injection has to happen before any lookup.
     */
    @Inject static ModelObjectCache _modelObjectCache;
    /**
     * Set by ContentElement$$InjectAdapter.injectMembers; isEntitled and hasEntitlement call it
     * directly.
     */
    @Inject EntitlementService _entitlementService;

    @DatabaseField(columnName = "title") private String _title = null;
    @DatabaseField(columnName = "shortTitle") private String _shortTitle = null;
    @DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING) private String _abstract = null;
    @DatabaseField(columnName = "shortAbstract") private String _shortAbstract = null;
    @DatabaseField(columnName = "category") private String _category = null;
    @DatabaseField(columnName = "author") private String _author = null;
    @DatabaseField(columnName = "advertiser") private String _advertiser = null;
    @DatabaseField(columnName = "isAd") private boolean _isAd = false;
    @DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE) private DynamicSizedImageHref _thumbnailHref = null;
    @DatabaseField(columnName = "socialSharingUrl") private String _socialSharingUrl = null;
    @DatabaseField(columnName = "socialSharingImageHref", dataType = DataType.SERIALIZABLE) private DynamicSizedImageHref _socialSharingImageHref = null;
    /**
     * Stored as one comma-joined column: product ids ["p1", "p2"] are kept as "p1,p2", and
     * getProductIds splits them back into a list.
     */
    @DatabaseField(columnName = "productIds") private String _productIds = null;
    @DatabaseField(columnName = "isUpgradePending") private boolean _isUpgradePending = false;
    @DatabaseField(columnName = "importance") private String _importance = null;
    @DatabaseField(columnName = "availabilityDate") private Date _availabilityDate = null;
    /**
     * Kept as a serialized value, which needs a Serializable field type, so the declared type is
     * ArrayList rather than List.
     */
    @DatabaseField(columnName = "keywords", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _keywords = null;
    @DatabaseField(columnName = "url") private String _url = null;
    @DatabaseField(columnName = "department") private String _department;
    @DatabaseField(columnName = "authorUrl") private String _authorUrl;

    /**
     * Returns the subtype instance for id, or null when neither the cache nor the database has it.
     * It also returns null when entityType is not "Collection", "Article", "FilteredCollection" or
     * "Banner", because the switch has no default. A null entityType makes the string switch throw
     * NullPointerException.
     */
    public static ContentElement<?> queryById(String id, String entityType) throws SQLException {
        ContentElement<?> ret = null;

        // look in the object cache first
        ret = queryByIdFromCache(id, entityType);
        if (ret != null) {
            return ret;
        }

        switch (entityType) {
            case "Collection":
                // Each database query holds the queried subtype's own DATABASE_LOCK, so it does
                // not interleave with other work guarded by that lock.
                synchronized (Collection.DATABASE_LOCK) {
                    ret = Collection.getDao().queryForId(id);
                }
                break;
            case "Article":
                synchronized (Article.DATABASE_LOCK) {
                    ret = Article.getDao().queryForId(id);
                }
                break;
            case "FilteredCollection":
                // we need to query this a bit differently than the other ContentElements
                String baseCollId = Collection.getCollectionIdFromFilteredCollectionId(id);
                Collection baseColl = (Collection)Entity.queryForId(baseCollId, "Collection");
                if (baseColl != null) {
                    ret = baseColl.getOrCreateFilteredCollection(id);
                }
                break;
            case "Banner":
                synchronized (Banner.DATABASE_LOCK) {
                    ret = Banner.getDao().queryForId(id);
                }
                break;
        }

        return ret;
    }

    /**
     * Leaves every field at its default; ContentElement$$InjectAdapter.get uses it and then
     * injects the members.
     */
    ContentElement() {}
    /**
     * Runs the Entity constructor with the same descriptor, then copies the content fields. Unlike
     * updateWith, null descriptor values are copied as they are.
     */
    protected ContentElement(ContentDescriptor desc) {
        super(desc);

        _title = desc.title;
        _shortTitle = desc.shortTitle;
        _abstract = desc.longAbstract;
        _shortAbstract = desc.shortAbstract;
        _category = desc.category;
        _department = desc.department;
        _author = desc.author;
        _authorUrl = desc.authorUrl;
        _isAd = PrimitiveUtils.safeAssign(desc.isAd);
        // A null id list stays null, so getProductIds later returns an empty list; otherwise the
        // ids are joined with commas.
        _productIds = desc.productIds==null ? null : Joiner.on(',').join(desc.productIds);
        _importance = desc.importance;
        _advertiser = desc.advertiser;
        _keywords = desc.keywords;
        _url = desc.url;
        _availabilityDate = desc.availabilityDate;

        _socialSharingUrl = desc.socialShareUrl;

        // Only the "thumbnail" and "socialSharing" links are read; other keys are ignored, and a
        // missing key leaves its href null.
        if (desc.links != null) {
            Map<String, LinkDescriptor> links = desc.links;

            if (links.containsKey("thumbnail")) {
                _thumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
            }
            if (links.containsKey("socialSharing")) {
                _socialSharingImageHref = new DynamicSizedImageHref(links.get("socialSharing"));
            }
        }
    }

    @Override
    protected Object getDatabaseLock() {
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
        return null;
    }

    @Override
    protected Dao<T, String > getInternalDao() throws SQLException {
        return null;
    }
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        return null;
    }


    /**
     * Runs the same switch as queryById, but against the object cache only; it returns null on a
     * cache miss or an unrecognised type.
     */
    private static ContentElement<?> queryByIdFromCache(String id, String entityType) throws SQLException {
        ContentElement<?> ret = null;
        switch (entityType) {
            case "Collection":
                ret = _modelObjectCache.get(Collection.class, id);
                break;
            case "Article":
                ret = _modelObjectCache.get(Article.class, id);
                break;
            case "FilteredCollection":
                // The filtered collection is derived from the cached base Collection, so it is
                // found only when that base collection is in the cache.
                String baseCollId = Collection.getCollectionIdFromFilteredCollectionId(id);
                Collection baseColl = _modelObjectCache.get(Collection.class, baseCollId);
                if (baseColl != null) {
                    ret = baseColl.getOrCreateFilteredCollection(id);
                }
                break;
            case "Banner":
                ret = _modelObjectCache.get(Banner.class, id);
                break;
        }
        return ret;
    }

    /**
     * Merges a ContentDescriptor into this element and returns all PropertyChange entries: those
     * from Entity.updateWith, followed by those added here. If any exist, the object is marked
     * unpersisted. Unless suppressChangeSignal is true, they are dispatched as one list.
     */
    @Override
    public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object modifier, EntityDescriptor desc,
                                               boolean suppressChangeSignal)
    {
        // Checked before the lock is taken, so a wrong descriptor type throws
        // IllegalArgumentException without touching any state.
        if (!(desc instanceof ContentDescriptor)) {
            throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
        }
        ContentDescriptor contentDescriptor = (ContentDescriptor)desc;
        _writeLock.lock();
        final List<PropertyChange<T>> ret;
        try {
            // Passing true stops Entity from dispatching its own signal, so base and subclass
            // changes reach listeners together in the single dispatch at the end. The returned
            // list must accept add, because the steps below append to it.
            ret = super.updateWith(modificationKey, modifier, desc, true);
        } catch (RuntimeException | Error e) {
            // The try/finally below has not been entered yet, so the write lock must be released
            // here before rethrowing, or it would stay held.
            _writeLock.unlock();
            throw e;
        }

        try {
            // A null descriptor value means leave unchanged. With _title "Old", a title of "New"
            // records a change from "Old" to "New" and stores it, while null or "Old" adds
            // nothing. The same rule holds for each field below.
            if (contentDescriptor.title  != null && !contentDescriptor.title.equals(_title)) {
                ret.add(new PropertyChange<>(this, "title", _title, contentDescriptor.title, null));
                _title = contentDescriptor.title;
            }
            if (contentDescriptor.shortTitle  != null && !contentDescriptor.shortTitle.equals(_shortTitle)) {
                ret.add(new PropertyChange<>(this, "shortTitle", _shortTitle, contentDescriptor.shortTitle, null));
                _shortTitle = contentDescriptor.shortTitle;
            }
            if (contentDescriptor.longAbstract  != null && !contentDescriptor.longAbstract.equals(_abstract)) {
                ret.add(new PropertyChange<>(this, "abstract", _abstract, contentDescriptor.longAbstract, null));
                _abstract = contentDescriptor.longAbstract;
            }
            if (contentDescriptor.shortAbstract  != null && !contentDescriptor.shortAbstract.equals(_shortAbstract)) {
                ret.add(new PropertyChange<>(this, "shortAbstract", _shortAbstract, contentDescriptor.shortAbstract, null));
                _shortAbstract = contentDescriptor.shortAbstract;
            }
            if (contentDescriptor.category  != null && !contentDescriptor.category.equals(_category)) {
                ret.add(new PropertyChange<>(this, "category", _category, contentDescriptor.category, null));
                _category = contentDescriptor.category;
            }
            if (contentDescriptor.department != null && !contentDescriptor.department.equals(_department)) {
                ret.add(new PropertyChange<>(this, "department", _department, contentDescriptor.department, null));
                _department = contentDescriptor.department;
            }
            if (contentDescriptor.author  != null && !contentDescriptor.author.equals(_author)) {
                ret.add(new PropertyChange<>(this, "author", _author, contentDescriptor.author, null));
                _author = contentDescriptor.author;
            }
            if (contentDescriptor.authorUrl != null && !contentDescriptor.authorUrl.equals(_authorUrl)) {
                ret.add(new PropertyChange<>(this, "authorUrl", _authorUrl, contentDescriptor.authorUrl, null));
                _authorUrl = contentDescriptor.authorUrl;
            }
            if (contentDescriptor.advertiser  != null && !contentDescriptor.advertiser.equals(_advertiser)) {
                ret.add(new PropertyChange<>(this, "advertiser", _advertiser, contentDescriptor.advertiser, null));
                _advertiser = contentDescriptor.advertiser;
            }

            // The descriptor's isAd is a boxed value, and its null check comes first, so the
            // comparison with the primitive field never unboxes null.
            if (contentDescriptor.isAd  != null && _isAd != contentDescriptor.isAd) {
                ret.add(new PropertyChange<>(this, "isAd", _isAd, contentDescriptor.isAd, null));
                _isAd = contentDescriptor.isAd;
            }

            // Lists are compared by their comma-joined form. ["a","b"] matches a stored "a,b" and
            // adds nothing, while ["b","a"] counts as a change because order matters.
            if (contentDescriptor.productIds != null) {
                String newProductIdsString = Joiner.on(',').join(contentDescriptor.productIds);
                if(!newProductIdsString.equals(_productIds)) {
                    // The change reports old and new values as lists, with the old one rebuilt
                    // from the stored string by getProductIds, rather than as joined strings.
                    ret.add(new PropertyChange<>(this, "productIds", getProductIds(), contentDescriptor.productIds,
                            null));
                    _productIds = newProductIdsString;
                }
            }

            if (contentDescriptor.importance  != null && !contentDescriptor.importance.equals(_importance)) {
                ret.add(new PropertyChange<>(this, "importance", _importance, contentDescriptor.importance, null));
                _importance = contentDescriptor.importance;
            }

            if (contentDescriptor.socialShareUrl  != null && !contentDescriptor.socialShareUrl.equals(_socialSharingUrl)) {
                ret.add(new PropertyChange<>(this, "socialSharingUrl", _socialSharingUrl,
                        contentDescriptor.socialShareUrl, null));
                _socialSharingUrl = contentDescriptor.socialShareUrl;
            }

            // Only the thumbnail link is compared during an update; DynamicSizedImageHref.equals
            // decides whether it differs from the stored href.
            if (contentDescriptor.links != null) {
                Map<String, LinkDescriptor> links = contentDescriptor.links;

                if (links.containsKey("thumbnail")) {
                    DynamicSizedImageHref newThumbHref = new DynamicSizedImageHref(links.get("thumbnail"));

                    if (!newThumbHref.equals(_thumbnailHref)) {
                        PropertyChange<T> change =
                                new PropertyChange<>(this, "thumbnailHref",
                                        _thumbnailHref, newThumbHref, null);
                        ret.add(change);
                        _thumbnailHref = newThumbHref;

                    }
                }
            }

            // Any change, including those returned by Entity.updateWith, marks the object as not
            // yet persisted.
            if (!ret.isEmpty()) {
                _persisted.set(false);
            }

        } finally {
            // The lock is released before dispatch, so listeners do not run while this object's
            // write lock is held.
            _writeLock.unlock();
            if (!ret.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(ret);
            }
        }

        return ret;
    }

    // These are accessors

    public String getTitle() {
        // Each accessor takes the inherited _readLock around the read; it is the counterpart of
        // the _writeLock that updateWith holds while changing fields.
        _readLock.lock();
        try { return _title; }
        finally { _readLock.unlock();  }
    }

    public String getShortTitle() {
        _readLock.lock();
        try { return _shortTitle; }
        finally { _readLock.unlock();  }
    }

    public String getAbstract() {
        _readLock.lock();
        try { return _abstract; }
        finally { _readLock.unlock();  }
    }

    public String getShortAbstract() {
        _readLock.lock();
        try { return _shortAbstract; }
        finally { _readLock.unlock();  }
    }

    public String getCategory() {
        _readLock.lock();
        try { return _category; }
        finally { _readLock.unlock();  }
    }

    public String getDepartment() {
        _readLock.lock();
        try { return _department; }
        finally { _readLock.unlock();  }
    }

    public String getAuthor() {
        _readLock.lock();
        try { return _author; }
        finally { _readLock.unlock();  }
    }

    public String getAuthorUrl() {
        _readLock.lock();
        try { return _authorUrl; }
        finally { _readLock.unlock();  }
    }

    public String getAdvertiser() {
        _readLock.lock();
        try { return _advertiser; }
        finally { _readLock.unlock();  }
    }

    public boolean isAd() {
        _readLock.lock();
        try { return _isAd; }
        finally { _readLock.unlock();  }
    }

    public DynamicSizedImageHref getDynamicThumbnailHref() {
        _readLock.lock();
        try { return _thumbnailHref; }
        finally { _readLock.unlock(); }
    }

    public String getSocialSharingUrl() {
        _readLock.lock();
        try { return _socialSharingUrl; }
        finally { _readLock.unlock(); }
    }

    public DynamicSizedImageHref getDynamicSocialSharingImageHref() {
        _readLock.lock();
        try { return _socialSharingImageHref; }
        finally { _readLock.unlock(); }
    }

    public boolean isUpgradePending() {
        _readLock.lock();
        try { return _isUpgradePending; }
        finally { _readLock.unlock(); }
    }

    /**
     * Returns the stored list itself, which is null when no keywords were set.
     */
    public List<String> getKeywords() {
        _readLock.lock();
        try { return _keywords; }
        finally { _readLock.unlock(); }
    }

    public String getUrl() {
        _readLock.lock();
        try { return _url; }
        finally { _readLock.unlock(); }
    }

    /**
     * Builds a new list on each call by splitting the comma-joined column: "p1,p2" becomes ["p1",
     * "p2"]. Callers can modify the result without affecting the stored value.
     */
    public List<String> getProductIds() {
        _readLock.lock();
        try { 

            // we return an empty list if we don't have any ProductIds, which avoids a whole slew of null pointer exception opportunities.
            if (_productIds != null) {
                return Lists.newArrayList(Splitter.on(',').split(_productIds));
            } else {
                return new ArrayList<>();
            }

        } finally { 

            _readLock.unlock(); 
        }
    }

    public String getImportance() {
        _readLock.lock();
        try {
            return _importance;
        } finally { _readLock.unlock(); }
    }

    public Date getAvailabilityDate() {
        _readLock.lock();
        try { return _availabilityDate; }
        finally { _readLock.unlock(); }
    }

    /**
     * Passes false, so expired entitlements are not accepted in the lookup.
     */
    public boolean isEntitled() {
        return isEntitled(false);
    }

    /**
     * True only when the entitlement service finds an existing entitlement for this element's
     * product ids and that entitlement's isEntitlement() is true; a null result gives false.
     */
    public boolean isEntitled(boolean acceptExpiredEntitlements) {
        Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), acceptExpiredEntitlements);

        return entitlement != null && entitlement.isEntitlement();
    }

    /**
     * Any existing entitlement record counts here, whether or not isEntitlement() is true, and no
     * expiry flag is passed.
     */
    public boolean hasEntitlement() {
        return _entitlementService.getExistingEntitlement(getProductIds()) != null;
    }

    /**
     * The monitor makes the check-and-start atomic, so two simultaneous callers get the same
     * operation instead of starting two. Only the current state-changing operation is checked. If
     * that is some other kind of operation, a new refresh is created through _operationFactory and
     * started on _executor anyway.
     */
    public RefreshEntitlementsOperation refreshEntitlements() {
        // We check for an existing refresh operation first, and use it if it exists

        synchronized (_refreshEntitlementsLock) {
            RefreshEntitlementsOperation operation;
            Operation op = getCurrentStateChangingOperation();

            if (op instanceof RefreshEntitlementsOperation) {
                operation = (RefreshEntitlementsOperation) op;
            } else {
                op = _operationFactory.createRefreshEntitlementsOperation(this);
                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // A DoubleStartException is only logged; the operation is still returned to
                    // the caller.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                operation = (RefreshEntitlementsOperation) op;
            }

            return operation;
        }
    }

    /**
     * Similar to refreshEntitlements(), this method is guaranteed to return any existing RefreshOffers operations,
     * or a new operation if it doesn't exist
     * @return RefreshOffersOperation
     */
    public RefreshOffersOperation refreshOffers() {
        // Holding _refreshOffersLock across both the search and the start keeps concurrent callers
        // from each starting a refresh.
        synchronized(_refreshOffersLock) {
            // Need to manually go through the current RefreshOffers operations
            Map<String, Operation<?>> ops = getCurrentOperations();
            // Unlike refreshEntitlements, this looks through all current operations, not just the
            // state-changing one, and returns the first RefreshOffersOperation found.
            for (Operation<?> op : ops.values()) {
                if (op instanceof RefreshOffersOperation) {
                    return (RefreshOffersOperation)op;
                }
            }

            // Ok, let's just kick one off if we have nothing on the books
            RefreshOffersOperation op = _operationFactory.createRefreshOffersOperation(this);

            try {
                op.start(_executor);
            } catch (Operation.DoubleStartException e) {
                // As in refreshEntitlements, a double start is logged and the operation is
                // returned anyway.
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return op;
        }
    }

    public PurchaseOperation purchase(String productId, DpsActivity activity) {
        // As the name implies, purchase will Purchase an entitlement for the ContentElement.
        // Do not confuse Purchase with refresh entitlements, refresh offers, unlock, or anything else.
        // An already running purchase operation is returned instead of starting another one.
        synchronized(_purchaseLock) {
            PurchaseOperation op;
            Operation currentOp = getCurrentStateChangingOperation();

            // A running purchase is reused even if it was started for a different productId or
            // activity; those arguments matter only when a new operation is created.
            if (currentOp instanceof PurchaseOperation) {
                op = (PurchaseOperation)currentOp;
            } else {
                op = _operationFactory.createPurchaseOperation(this, productId, activity);

                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }

            }

            return op;
        }
    }

    /**
     * There is a separate monitor per operation kind, so a caller refreshing offers never waits on
     * one starting a purchase. They do not stop different kinds of operation from running
     * together.
     */
    private final Object _refreshEntitlementsLock = new Object();
    private final Object _refreshOffersLock = new Object();
    private final Object _purchaseLock = new Object();

}
