/*
 * Builds and hands out model entities from descriptors or entity names. Most getOrCreate methods
 * first look up a persisted row by a key made of the type name, "::::" and the descriptor's
 * selfHref, and build a new object only when the lookup finds nothing. A lookup that throws
 * SQLException counts as not found. Most new objects go through the same three steps: construct,
 * _applicationGraph.inject, then postConstruct. Lookups hold a per-type factory lock outside the
 * entity class's DATABASE_LOCK. Shell descriptors built from a bare entity name get their href and
 * urn id from HttpUtils and SettingsService.
 */
package com.quaroria.jones.model.factory;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.entitlement.EntitlementDescriptor;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionChunks;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.FilteredCollectionChunks;
import com.quaroria.jones.model.FilteredCollectionData;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.PagedChunk;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.enums.EntityType;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.LayoutCardTemplate;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.preflight.MasterAccount;
import com.quaroria.jones.model.preflight.PreflightPublication;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.BannerDescriptor;
import com.quaroria.jones.model.vo.CardTemplateDescriptor;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.ElementsDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LayoutDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.model.vo.PublicationDescriptor;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.model.vo.SharedResourceDescriptor;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.HttpUtils;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory used for building and creating entity models
 */
@Singleton
public class EntityFactory {

    /**
     * Filled by the injection adapter after construction. Every method that builds an entity or a
     * shell descriptor dereferences one of these, so calls made before injection fail.
     */
    @Inject ObjectGraph _applicationGraph;
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;

    /**
     * Each lock is held across the lookup and the creation for one entity type. Concurrent
     * getOrCreate calls for that type run one at a time, so a second caller's lookup happens only
     * after the first caller's creation has finished.
     */
    private final Object _articleLock = new Object();
    private final Object _bannerLock = new Object();
    private final Object _cardLock = new Object();
    private final Object _layoutCardTemplateLock = new Object();
    private final Object _collectionLock = new Object();
    private final Object _filteredCollectionDataLock = new Object();
    private final Object _filteredCollectionLock = new Object();
    private final Object _collectionElementLock = new Object();
    private final Object _layoutLock = new Object();
    private final Object _publicationLock = new Object();
    private final Object _preflightMasterAccountsLock = new Object();
    private final Object _sharedResourceLock = new Object();

    @Inject
    public EntityFactory(){}

    /**
     * Gets or creates an entity of the specified descriptor type.
     * @param desc the descriptor for the entity.
     * @return an instance of the entity
     */
	public Entity<?> getOrCreateEntity(EntityDescriptor desc) {
		// Dispatch is by runtime type. A CollectionDescriptor yields a FilteredCollection rather
		// than the unfiltered Collection. A null descriptor, or any type not listed, returns null.
		if (desc instanceof PublicationDescriptor) {
			return getOrCreatePublication((PublicationDescriptor)desc);
		} else if (desc instanceof ArticleDescriptor) {
			return getOrCreateArticle((ArticleDescriptor)desc);
        } else if (desc instanceof BannerDescriptor) {
            return getOrCreateBanner((BannerDescriptor)desc);
        } else if (desc instanceof CollectionDescriptor) {
            return getOrCreateFilteredCollection((CollectionDescriptor)desc);
        } else if (desc instanceof LayoutDescriptor) {
            return getOrCreateLayout((LayoutDescriptor)desc);
        } else if (desc instanceof CardTemplateDescriptor) {
            return getOrCreateCardTemplate((CardTemplateDescriptor)desc);
        }
        return null;
	}

    /**
     * Checks whether an entity of the specified descriptor type exists in the database
     * @param desc The descriptor of the entity to look up
     * @return True if the entity exists, false otherwise.
     */
    public boolean hasEntity(EntityDescriptor desc) {

        // Only the five listed descriptor types are checked. Anything else, such as a
        // BannerDescriptor, reports false without a query.
        boolean entityExists = false;
        try {
            if (desc instanceof PublicationDescriptor) {
                synchronized(Publication.DATABASE_LOCK) {
                    // The key joins the type name and selfHref. For example, selfHref "/p" gives
                    // "Publication::::/p".
                    entityExists = Publication.getDao().idExists("Publication::::" + desc.selfHref);
                }
            }
            else if (desc instanceof ArticleDescriptor) {
                synchronized(Article.DATABASE_LOCK) {
                    entityExists = Article.getDao().idExists("Article::::" + desc.selfHref);
                }
            }
            else if (desc instanceof CollectionDescriptor) {
                synchronized(Collection.DATABASE_LOCK) {
                    entityExists = Collection.getDao().idExists("Collection::::" + desc.selfHref);
                }
            }
            else if (desc instanceof LayoutDescriptor) {
                synchronized(Layout.DATABASE_LOCK) {
                    entityExists = Layout.getDao().idExists("Layout::::" + desc.selfHref);
                }
            }
            else if (desc instanceof CardTemplateDescriptor) {
                synchronized(CardTemplate.DATABASE_LOCK) {
                    entityExists = CardTemplate.getDao().idExists("CardTemplate::::" + desc.selfHref);
                }
            }
        }
        catch(java.sql.SQLException e) {
            // The error is logged and the method returns false, so a caller cannot tell a database
            // failure from a missing entity.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Entity for the database");
        }
        return entityExists;
    }

    /**
     * Method used to determine if a particular entity has a filtered collection.
     */
    public boolean hasFilteredCollection(CollectionDescriptor desc) {
        boolean hasFilteredCollection = false;
        try {
            Collection unfilteredCollection = null;
            synchronized(Collection.DATABASE_LOCK) {
                unfilteredCollection = Collection.getDao().queryForId("Collection::::" + desc.selfHref);
                if(unfilteredCollection != null) {
                    // The visibility hash is passed only for filterable descriptors, otherwise
                    // null. If no stored collection exists, the result stays false.
                    hasFilteredCollection = unfilteredCollection.hasFilteredCollection(desc.isFilterable()? desc.contentVisibilityResponse.hash : null);
                }
            }
        }
        catch(java.sql.SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Collection for the database");
        }
        return hasFilteredCollection;
    }

    /**
     * Creates a shell publication entity
     * @param projectId the id of the project
     * @param selfHref the project href link
     * @return a publication model shell
     */
	public Publication createPublication(String projectId, String selfHref) {
		// The shell's "self" link takes the publication href from settings, while selfHref takes
		// the caller's value, so the two can differ.
		PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
		shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
		LinkDescriptor ld = new LinkDescriptor();
		ld.name = "self";
		ld.href = _settingsService.getPublicationHref();
		shellPublicationDescriptor.links.put(ld.name, ld);
		shellPublicationDescriptor.isShell = true;
        shellPublicationDescriptor.name = projectId;
	    // For projectId "p1", this gives entityId "urn:p1".
	    shellPublicationDescriptor.entityId = "urn:" + projectId;
        shellPublicationDescriptor.publicationId = projectId;
        shellPublicationDescriptor.selfHref = selfHref;
		// Skips the database lookup and always builds a new Publication.
		return createPublication(shellPublicationDescriptor);
	}

	/**
	 * Get an existing entity from database or create a new one otherwise.
	 * @param desc descriptor object.
	 * @return a publication.
	 */
	public Publication getOrCreatePublication(PublicationDescriptor desc) {
		Publication publication = null;
		synchronized (Publication.DATABASE_LOCK) {
			try {
				// A SQLException is swallowed and leaves publication null, so a failed query falls
				// through to creating a new one.
				publication = Publication.getDao().queryForId("Publication::::" + desc.selfHref);
			}
			catch (SQLException e) {}
		}
		if (publication == null) {
			publication = createPublication(desc);
		}
		return publication;
	}

	private Publication createPublication(final PublicationDescriptor publicationDescriptor) {
        Publication newPublication;
        // inject runs before postConstruct so that postConstruct can use the injected fields.
        // Every create helper below keeps this order.
        synchronized(_publicationLock) {
            newPublication = new Publication(publicationDescriptor);
            _applicationGraph.inject(newPublication);
            newPublication.postConstruct();
            return newPublication;
        }
	}

    private Article createArticle(final String entityName) {
        synchronized(_articleLock) {
            ArticleDescriptor descriptor = new ArticleDescriptor();
            descriptor.isShell = true;
            // The shell href comes from the article name and the current device segment.
            // getOrCreateArticle(String) computes the same href for its lookup, which is what lets
            // a shell created here be found again under the same key.
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.ARTICLE, entityName);
            descriptor.name = entityName;
            return createArticle(descriptor);
        }
    }

    public Article getOrCreateArticle(final String entityName) {
        Article article = null;
        synchronized(_articleLock) {
            // A null name skips the lookup and goes straight to a shell. generateEntityId then
            // returns null for the id.
            if (entityName != null) {
                synchronized(Article.DATABASE_LOCK) {
                    try {
                        String href = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
                        article = Article.getDao().queryForId("Article::::" + href);
                    }
                    catch (SQLException e) {}
                }
            }
            if (article == null) {
                // createArticle(String) takes _articleLock again. Java monitors are reentrant, so
                // this nested acquire does not block.
                article = createArticle(entityName);
            }
        }
        return article;
    }

    private Article createArticle(final ArticleDescriptor articleDescriptor) {
        Article newArticle;
        newArticle = new Article(articleDescriptor);
        _applicationGraph.inject(newArticle);
        newArticle.postConstruct();
        return newArticle;
    }

    public Article getOrCreateArticle(final ArticleDescriptor articleDescriptor) {
        Article article = null;
        synchronized(_articleLock) {
            // Sideloaded descriptors skip the database, so each call with one yields a new
            // Article.
            if (!articleDescriptor.isSideloaded) {
                synchronized(Article.DATABASE_LOCK) {
                    try {
                        article = Article.getDao().queryForId("Article::::" + articleDescriptor.selfHref);
                    }catch (SQLException e) {}
                }
            }
            if (article == null) {
                article = createArticle(articleDescriptor);
            }
        }
        return article;
    }

    private Collection createCollection(final CollectionDescriptor collectionDescriptor) {
        Collection collection;
        collection = new Collection(collectionDescriptor);
        _applicationGraph.inject(collection);
        collection.postConstruct();
        return collection;
    }

    /**
     * Takes no lock and does no lookup. Each call makes a new FilteredCollection over the given
     * collection and data.
     */
    public FilteredCollection createFilteredCollection(final Collection unfilteredCollection, final FilteredCollectionData data) {
        FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, data);
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }


    public Collection getOrCreateCollection(final CollectionDescriptor collectionDescriptor) {
        Collection collection = null;
        synchronized(_collectionLock)
        {
            // Same pattern as articles: sideloaded descriptors bypass the stored row and always
            // get a fresh Collection.
            if (!collectionDescriptor.isSideloaded) {
                synchronized(Collection.DATABASE_LOCK) {
                    try {
                        collection = Collection.getDao().queryForId("Collection::::" + collectionDescriptor.selfHref);
                    }
                    catch (SQLException e) {}
                }
            }
            if (collection == null) {
                collection = createCollection(collectionDescriptor);
            }
        }
        return collection;
    }

    public FilteredCollection getOrCreateFilteredCollection(final CollectionDescriptor collectionDescriptor)
    {
        FilteredCollection filteredCollection;
        synchronized(_filteredCollectionLock) {
            // Locks nest in the order _filteredCollectionLock, then _collectionLock, then
            // Collection.DATABASE_LOCK. The Collection itself picks or creates the filtered view
            // for this descriptor.
            Collection collection = getOrCreateCollection(collectionDescriptor);
            filteredCollection = collection.getOrCreateFilteredCollection(collectionDescriptor);
        }
        return filteredCollection;
    }

    public FilteredCollection getOrCreateFilteredCollection(final String entityName) {
        // Builds a shell of EntityType.VIEW whose href and urn id are derived the same way as for
        // articles.
        final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.isShell = true;
        collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, entityName, _settingsService.getSegmentName());
        collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, entityName);
        collectionDescriptor.name = entityName;
        return getOrCreateFilteredCollection(collectionDescriptor);
    }

    public FilteredCollection createSearch(final CollectionDescriptor collectionDescriptor) {
        synchronized(_filteredCollectionLock) {
            // A search always builds a new Collection and never reuses a stored one, even when the
            // selfHref matches.
            Collection collection = createCollection(collectionDescriptor);
            return collection.getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    private FilteredCollectionData createFilteredCollectionData(final CollectionDescriptor collectionDescriptor)
    {
        FilteredCollectionData collectionData = new FilteredCollectionData(collectionDescriptor);
        _applicationGraph.inject(collectionData);
        collectionData.postConstruct();
        return collectionData;
    }

    public FilteredCollectionData getOrCreateFilteredCollectionData(final CollectionDescriptor collectionDescriptor)
    {
        FilteredCollectionData collectionData = null;
        synchronized(_filteredCollectionDataLock) {
            if (!collectionDescriptor.isSideloaded) {
                synchronized(FilteredCollectionData.DATABASE_LOCK) {
                    try {
                        // This key comes from FilteredCollection.generateId rather than the
                        // "Type::::selfHref" form used elsewhere.
                        collectionData = FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(collectionDescriptor));
                    }
                    catch (SQLException e) {}
                }
            }
            if (collectionData == null) {
                collectionData = createFilteredCollectionData(collectionDescriptor);
            }
        }
        return collectionData;
    }

    private Banner createBanner(final BannerDescriptor bannerDescriptor) {
        Banner newBanner;
        newBanner = new Banner(bannerDescriptor);
        _applicationGraph.inject(newBanner);
        newBanner.postConstruct();
        return newBanner;
    }

    public Banner getOrCreateBanner(final BannerDescriptor bannerDescriptor) {
        Banner banner = null;
        synchronized(_bannerLock) {
            synchronized(Banner.DATABASE_LOCK) {
                try {
                    // No sideload check here: banners are always looked up first.
                    banner = Banner.getDao().queryForId("Banner::::" + bannerDescriptor.selfHref);
                }
                catch (SQLException e) {}
            }
            if (banner == null) {
                banner = createBanner(bannerDescriptor);
            }
        }
        return banner;
    }

    private Banner createBanner(final String entityName) {
        synchronized(_bannerLock) {
            BannerDescriptor descriptor = new BannerDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.BANNER, entityName);
            descriptor.name = entityName;
            return createBanner(descriptor);
        }
    }

    public Banner getOrCreateBanner(final String entityName) {
        Banner banner = null;
        synchronized(_bannerLock) {
            if (entityName != null) {
                synchronized(Article.DATABASE_LOCK) {
                    try {
                        // The lookup key is built from the same href that createBanner(String)
                        // assigns, so a shell banner can be found on a later call.
                        String href = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
                        banner = Banner.getDao().queryForId("Banner::::" + href);
                    }
                    catch (SQLException e) {}
                }
            }
            if (banner == null) {
                banner = createBanner(entityName);
            }
        }
        return banner;
    }

    private Layout createLayout(final LayoutDescriptor layoutDescriptor) {
        Layout newLayout;
        newLayout = new Layout(layoutDescriptor);
        _applicationGraph.inject(newLayout);
        newLayout.postConstruct();
        return newLayout;
    }

    public Layout getOrCreateLayout(final LayoutDescriptor layoutDescriptor) {
        Layout layout = null;
        synchronized(_layoutLock){
            synchronized(Layout.DATABASE_LOCK) {
                try {
                    layout = Layout.getDao().queryForId("Layout::::" + layoutDescriptor.selfHref);
                }
                catch (SQLException e) {}
            }
            if (layout == null) {
                layout = createLayout(layoutDescriptor);
            }
        }
        return layout;
    }

    public SharedResource getOrCreateSharedResource(final SharedResourceDescriptor sharedResourceDescriptor) {
        SharedResource sharedResource = null;
        synchronized(_sharedResourceLock){
            synchronized(SharedResource.DATABASE_LOCK) {
                try {
                    sharedResource = SharedResource.getDao().queryForId("SharedResource::::" + sharedResourceDescriptor.selfHref);
                }
                catch (SQLException e) {}
            }
            if (sharedResource == null) {
                sharedResource = createSharedResource(sharedResourceDescriptor);
            }
        }
        return sharedResource;
    }

    private SharedResource createSharedResource(final SharedResourceDescriptor sharedResourceDescriptor) {
        SharedResource newSharedResource;
        newSharedResource = new SharedResource(sharedResourceDescriptor);
        _applicationGraph.inject(newSharedResource);
        newSharedResource.postConstruct();
        return newSharedResource;
    }

    public ArticleSharedResource createArticleSharedResource(final Article article, final Resource resource, final SharedResource sharedResource)
    {
        ArticleSharedResource articleSharedResource = new ArticleSharedResource(article, resource, sharedResource);
        _applicationGraph.inject(articleSharedResource);
        articleSharedResource.postConstruct();
        return articleSharedResource;
    }

	public CollectionElement createCollectionElement(final Collection collection, final ContentElement<?> contentElement, final int chunkId, final int chunkIndex, final String sortValue, final CardTemplate cardTemplate) {
		CollectionElement newCollectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, sortValue, cardTemplate, true);
        _applicationGraph.inject(newCollectionElement);
        newCollectionElement.postConstruct();
        return newCollectionElement;
	}

    public CollectionElement createCollectionElementForSideloading(final Collection collection, final ContentElement<?> contentElement, final int chunkId, final int chunkIndex) {
        CollectionElement collectionElement;
        synchronized(_collectionElementLock){
            collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null, null, false);
            _applicationGraph.inject(collectionElement);
            collectionElement.postConstruct();
        }
        return collectionElement;
    }

    private CardTemplate createCardTemplate(final CardTemplateDescriptor desc) {
        CardTemplate newCardTemplate;
        newCardTemplate = new CardTemplate(desc);
        _applicationGraph.inject(newCardTemplate);
        newCardTemplate.postConstruct();
        return newCardTemplate;
    }

    public CardTemplate getOrCreateCardTemplate(final CardTemplateDescriptor desc) {
        CardTemplate cardTemplate = null;
        synchronized(_cardLock){
            synchronized(CardTemplate.DATABASE_LOCK) {
                try {
                    cardTemplate = CardTemplate.getDao().queryForId("CardTemplate::::" + desc.selfHref);
                }
                catch (SQLException e) {}
            }
            if (cardTemplate == null) {
                cardTemplate = createCardTemplate(desc);
            }
        }
        return cardTemplate;
    }

    private LayoutCardTemplate createLayoutCardTemplate(final Layout layout, final CardTemplate template) {
        LayoutCardTemplate newLayoutCardTemplate;
        newLayoutCardTemplate = new LayoutCardTemplate(layout, template);
        _applicationGraph.inject(newLayoutCardTemplate);
        newLayoutCardTemplate.postConstruct();
        return newLayoutCardTemplate;
    }

    public LayoutCardTemplate getOrCreateLayoutCardTemplate(final Layout layout, final CardTemplate template) {
        LayoutCardTemplate layoutCardTemplate = null;
        synchronized(_layoutCardTemplateLock) {
            synchronized(LayoutCardTemplate.DATABASE_LOCK) {
                try {
                    // Matches the join row by both the layout and the template. queryForFirst
                    // returns the first match or null, and null leads to a new join.
                    layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder().where()
                            .eq("layoutId", layout)
                            .and()
                            .eq("cardTemplateId", template)
                            .queryForFirst();
                } catch (SQLException e) {
                }
            }
            if (layoutCardTemplate == null) {
                layoutCardTemplate = createLayoutCardTemplate(layout, template);
            }
        }
        return layoutCardTemplate;
    }

    public FilteredCollectionChunks createFilteredCollectionChunks(final CollectionChunks unfilteredCollectionChunks, final Map<String, Boolean> visibilityMap, SignalFactory signalFactory)
    {
        // Unlike the other create methods, this object is neither injected nor post-constructed;
        // its collaborators come in as constructor arguments.
        FilteredCollectionChunks newFilteredCollectionChunks = new FilteredCollectionChunks(unfilteredCollectionChunks, visibilityMap, signalFactory);
        return newFilteredCollectionChunks;
    }

    public CollectionChunks createCollectionChunks(final Collection collection) {
        CollectionChunks collectionChunks;
        collectionChunks = new CollectionChunks(collection);
        // Only injected; no postConstruct is called on CollectionChunks.
        _applicationGraph.inject(collectionChunks);
        return collectionChunks;
    }

    private PagedChunk createSignalingChunk(CollectionChunks collectionChunks){
        PagedChunk pagedChunk;
        // The true argument is passed to every PagedChunk built here. The chunk is persisted once
        // right after construction.
        pagedChunk = new PagedChunk(collectionChunks, true);
        _applicationGraph.inject(pagedChunk);
        pagedChunk.postConstruct();
        try {
            pagedChunk.persist();
        }
        catch (SQLException e) {
            // A failed persist is only logged, and the chunk is still returned to the caller.
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }

    public PagedChunk createSignalingChunk(CollectionChunks collectionChunks, ElementsDescriptor elementsDescriptor){
        PagedChunk pagedChunk = createSignalingChunk(collectionChunks);
        // init fills the chunk from the descriptor. The second persist stores that state on top of
        // the row written at creation.
        pagedChunk.init(elementsDescriptor);
        try {
            pagedChunk.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }

    public PagedChunk createSignalingChunk(CollectionChunks collectionChunks, List<CollectionElement> elements){
        PagedChunk pagedChunk = createSignalingChunk(collectionChunks);
        // Same as the descriptor overload, but the chunk is filled from already built collection
        // elements.
        pagedChunk.init(elements);
        try {
            pagedChunk.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }

    public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor) {
        Entitlement entitlement = new Entitlement(entitlementDescriptor);
        _applicationGraph.inject(entitlement);
        entitlement.postConstruct();
        return entitlement;
    }

    public Entitlement createNonEntitlement() {
        // A null descriptor marks the non-entitlement case. This object is injected but
        // postConstruct is not called.
        Entitlement entitlement = new Entitlement(null);
        _applicationGraph.inject(entitlement);
        return entitlement;
    }

    public <T extends Entity> UnversionedReference<T> createUnversionedReference(final String entityId, T currentVersion) {
        UnversionedReference<T> unversionedReference = new UnversionedReference<T>(entityId, currentVersion);
        _applicationGraph.inject(unversionedReference);
        unversionedReference.postConstruct();
        return unversionedReference;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T currentVersion) {
        synchronized(UnversionedReference.DATABASE_LOCK) {
            try {
                // The key is the raw entityId, with no type prefix.
                UnversionedReference<T> unversionedReference = UnversionedReference.getDao().queryForId(entityId);
                if(unversionedReference != null) {
                    return unversionedReference;
                } else {
                    // With no stored row and no current version there is nothing to point at, so
                    // null is returned. A SQLException also returns null.
                    if(currentVersion == null) {
                        return null;
                    } else {
                        unversionedReference = createUnversionedReference(entityId, currentVersion);
                        return unversionedReference;
                    }
                }
            }
            catch (SQLException e) {
                return null;
            }
        }
    }

    public MasterAccount createMasterAccount(String id, String title, ArrayList<String> permissions,
                                             ArrayList<PreflightPublication> publications) {
        MasterAccount masterAccount = new MasterAccount(id, title, permissions, publications);
        _applicationGraph.inject(masterAccount);
        masterAccount.postConstruct();
        return masterAccount;
    }

    public PreflightPublication createPreflightPublication(String id, String title, String name,
                                                           String publicationLink, ArrayList<String> permissions) {
        return new PreflightPublication(id, title, name, publicationLink, permissions);
    }

    public List<MasterAccount> getPreflightMasterAccounts() {

        List<MasterAccount> masterAccounts = null;
        synchronized (_preflightMasterAccountsLock)
        {
            synchronized (MasterAccount.DATABASE_LOCK) {
                try {
                    // On SQLException the list stays null and null is returned.
                    masterAccounts = MasterAccount.getDao().queryForAll();
                } catch (SQLException e) {}
            }
            if (masterAccounts != null && !masterAccounts.isEmpty()) {
                // Sorted by MasterAccount's natural ordering. An empty list is returned unsorted.
                Collections.sort(masterAccounts);
            }
        }
        return masterAccounts;
    }

    public String generateVersionedHref(final String id, final String version) {

        String href = null;
        // The id must have exactly four colon-separated parts, in the form generateEntityId
        // produces. For example, "urn:p1:<type>:a1" gives publicationId "p1", the parsed type, and
        // name "a1". Any other count, such as a name containing ':', returns null.
        String[] tokens = id.split(":");

        if (tokens != null && tokens.length == 4) {
            String publicationId = tokens[1];
            EntityType entityType = EntityType.parse(tokens[2]);
            String entityName = tokens[3];
            Map<String, String> vars = new HashMap<String,String>();
            vars.put("publicationId", publicationId);
            vars.put("entityType", entityType.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            vars.put("deviceSegment", _settingsService.getSegmentName());
            vars.put("version", version);
            // For version "3" this gives
            // "/publication/p1/<type>/a1;version=3?deviceSegment=<segment>", where <type> is the
            // lower-cased EDS id string of the parsed type.
            href = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}", vars);
            if(entityType == EntityType.VIEW) {
                // Only VIEW hrefs get the embed-all parameter added.
                href = _httpUtils.includeEmbedAllParam(href);
            }
        }

        return href;
    }

    public String generateEntityId(final EntityType type, final String entityName) {
        String id = null;
        // A null type or name gives a null id. Otherwise the result is
        // "urn:{projectId}:{type}:{name}". Four colon-separated tokens are what
        // generateVersionedHref expects to split back apart.
        if (type != null && entityName != null) {
            Map<String, String> vars = new HashMap<String,String>();
            vars.put("publicationId", _settingsService.getProjectId());
            vars.put("entityType", type.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            id = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", vars);
        }
        return id;
    }

}
