package com.quaroria.jones.utils;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.FilteredCollectionData;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Queries across the persisted model. Each table is read under its class's DATABASE_LOCK, one lock
 * at a time. A failed query is logged and gives null for a single object and an empty list for a
 * list.
 */
@Singleton
public class DatabaseUtils {

    @Inject
    public DatabaseUtils() {
    }

    /** Writes each element through its own persist. */
    public void persistCollectionElementsInBatch(List<CollectionElement> elements) {
        for (CollectionElement element : elements) {
            try {
                element.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist CollectionElement %s", element);
            }
        }
    }

    public void unPersistCollectionElementsInBatch(List<CollectionElement> elements) {
        for (CollectionElement element : elements) {
            try {
                element.unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist CollectionElement %s", element);
            }
        }
    }

    public void persistContentElementsInBatch(List<ContentElement> elements) {
        for (ContentElement element : elements) {
            try {
                element.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist %s", element);
            }
        }
    }

    /** The stored version of the named article that was modified last. */
    public Article getLatestArticleByName(String name) {
        synchronized (Article.DATABASE_LOCK) {
            try {
                return queryLatestByName(Article.getDao(), name);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest Article %s", name);
                return null;
            }
        }
    }

    public Collection getLatestCollectionByName(String name) {
        synchronized (Collection.DATABASE_LOCK) {
            try {
                return queryLatestByName(Collection.getDao(), name);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest Collection %s", name);
                return null;
            }
        }
    }

    public Banner getLatestBannerByName(String name) {
        synchronized (Banner.DATABASE_LOCK) {
            try {
                return queryLatestByName(Banner.getDao(), name);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest Banner %s", name);
                return null;
            }
        }
    }

    public Collection getCollection(String collectionId) {
        try {
            return (Collection) ContentElement.queryById(collectionId, "Collection");
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection %s", collectionId);
            return null;
        }
    }

    public FilteredCollection getFilteredCollection(String filteredCollectionId) {
        try {
            return (FilteredCollection) ContentElement.queryById(filteredCollectionId, "FilteredCollection");
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load FilteredCollection %s", filteredCollectionId);
            return null;
        }
    }

    /** The reference stored under an entity id such as "urn:pub:view:top". */
    @SuppressWarnings("unchecked")
    public UnversionedReference<FilteredCollection> getUnversionedReference(String entityId) {
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                return UnversionedReference.getDao().queryForId(entityId);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load UnversionedReference %s", entityId);
                return null;
            }
        }
    }

    /**
     * The references whose current version is a filtered collection with a visibility hash, that
     * is, one filtered by entitlements.
     */
    public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                return UnversionedReference.getDao().queryBuilder().where()
                        .like("currentVersion", new SelectArg("FilteredCollection::::%"))
                        .and().not().like("currentVersion", new SelectArg("%::::NO_HASH"))
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load UnversionedReferences");
                return new ArrayList<UnversionedReference>();
            }
        }
    }

    /** The elements, in any collection, that show the given collection. */
    public List<CollectionElement> getCollectionElementsWithContentElement(FilteredCollection collection) {
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                return CollectionElement.getDao().queryBuilder().where()
                        .eq("contentElementId", new SelectArg(collection.getEntityId()))
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CollectionElements of %s", collection.getId());
                return new ArrayList<CollectionElement>();
            }
        }
    }

    public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState pinState, String orderBy, boolean ascending) {
        try {
            final List<FilteredCollectionData> data;
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                final QueryBuilder<FilteredCollectionData, String> query = FilteredCollectionData.getDao().queryBuilder();
                query.orderBy(orderBy, ascending).where().ne("pinState", new SelectArg(pinState.mask));
                data = query.query();
            }
            return toFilteredCollections(data);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load collections without pin state %s", pinState);
            return new ArrayList<FilteredCollection>();
        }
    }

    public List<FilteredCollection> getPurgeInProgressCollections(String orderBy, boolean ascending) {
        return getFilteredCollectionsWithDownloadFlags(true, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
    }

    /** Collections with something downloaded and no purge in progress. */
    public List<FilteredCollection> getPurgeableCollections(String orderBy, boolean ascending) {
        return getFilteredCollectionsWithDownloadFlags(false, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
    }

    public List<Article> getPurgeInProgressArticles(String orderBy, boolean ascending) {
        synchronized (Article.DATABASE_LOCK) {
            try {
                return queryByDownloadFlags(Article.getDao(), true, Article.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load purging Articles");
                return new ArrayList<Article>();
            }
        }
    }

    public List<Article> getPurgeableArticles(String orderBy, boolean ascending) {
        synchronized (Article.DATABASE_LOCK) {
            try {
                return queryByDownloadFlags(Article.getDao(), false, Article.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load purgeable Articles");
                return new ArrayList<Article>();
            }
        }
    }

    public List<SharedResource> getPurgeInProgressSharedResources(String orderBy, boolean ascending) {
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                return queryByDownloadFlags(SharedResource.getDao(), true, SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load purging SharedResources");
                return new ArrayList<SharedResource>();
            }
        }
    }

    public List<SharedResource> getPurgeableSharedResources(String orderBy, boolean ascending) {
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                return queryByDownloadFlags(SharedResource.getDao(), false, SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask, orderBy, ascending);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load purgeable SharedResources");
                return new ArrayList<SharedResource>();
            }
        }
    }

    /** The other stored versions of an article: same entity id, another id. */
    public List<Article> getOtherVersionArticles(String entityId, String id) {
        synchronized (Article.DATABASE_LOCK) {
            try {
                return Article.getDao().queryBuilder().where()
                        .eq("entityId", new SelectArg(entityId)).and().ne("id", new SelectArg(id))
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load other versions of %s", entityId);
                return new ArrayList<Article>();
            }
        }
    }

    /**
     * The stored filtered collections of the entity other than the given one: those of its other
     * versions and those of the same version under another visibility hash.
     */
    public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String filteredCollectionId) {
        final List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        try {
            final Map<String, Collection> versions = new HashMap<String, Collection>();
            synchronized (Collection.DATABASE_LOCK) {
                for (Collection collection : Collection.getDao().queryBuilder().where()
                        .eq("entityId", new SelectArg(entityId)).query()) {
                    versions.put(collection.getId(), collection);
                }
            }
            final List<FilteredCollectionData> data;
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                data = FilteredCollectionData.getDao().queryBuilder().where()
                        .ne("collectionId", new SelectArg(filteredCollectionId)).query();
            }
            for (FilteredCollectionData datum : data) {
                final Collection collection = versions.get(Collection.getCollectionIdFromFilteredCollectionId(datum.getCollectionId()));
                if (collection != null) {
                    result.add(collection.getOrCreateFilteredCollection(datum));
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load other versions of %s", entityId);
        }
        return result;
    }

    private List<FilteredCollection> getFilteredCollectionsWithDownloadFlags(boolean equal, int purgeMask, String orderBy, boolean ascending) {
        try {
            final List<FilteredCollectionData> data;
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                data = queryByDownloadFlags(FilteredCollectionData.getDao(), equal, purgeMask, orderBy, ascending);
            }
            return toFilteredCollections(data);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load collections by download flags");
            return new ArrayList<FilteredCollection>();
        }
    }

    /**
     * equal: the rows whose flags are exactly the purge mask. Otherwise: the rows with some flag
     * set and not the purge mask (the purge state replaces every other flag).
     */
    private static <T> List<T> queryByDownloadFlags(Dao<T, String> dao, boolean equal, int purgeMask, String orderBy, boolean ascending) throws SQLException {
        final QueryBuilder<T, String> query = dao.queryBuilder();
        query.orderBy(orderBy, ascending);
        if (equal) {
            query.where().eq("downloadFlags", new SelectArg(purgeMask));
        } else {
            query.where().ne("downloadFlags", new SelectArg(0)).and().ne("downloadFlags", new SelectArg(purgeMask));
        }
        return query.query();
    }

    /** Shells have no modified date and sort after every real version. */
    private static <T> T queryLatestByName(Dao<T, String> dao, String name) throws SQLException {
        final QueryBuilder<T, String> query = dao.queryBuilder();
        query.orderBy("modified", false).where().eq("name", new SelectArg(name));
        return query.queryForFirst();
    }

    /** Joins each data row to its unfiltered collection, skipping rows whose collection is gone. */
    private static List<FilteredCollection> toFilteredCollections(List<FilteredCollectionData> data) throws SQLException {
        final List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        for (FilteredCollectionData datum : data) {
            final Collection collection;
            synchronized (Collection.DATABASE_LOCK) {
                collection = Collection.getDao().queryForId(Collection.getCollectionIdFromFilteredCollectionId(datum.getCollectionId()));
            }
            if (collection != null) {
                result.add(collection.getOrCreateFilteredCollection(datum));
            }
        }
        return result;
    }
}
