/*
 * Turns the intent that opened the collection view into a LoadAt, and turns a LoadAt into the
 * model objects to show. Callers read the LoadAt with getLoadAtFromIntent and then resolve it with
 * getCollectionElementFromLoadAt. Both methods are synchronized and remember their last input by
 * identity, so repeated calls with the same object return the same result. Search, sideloaded and
 * PhoneGap loads build in-memory collections through the entity factory, wrapped in collections
 * with random ids. Top-level and other loads read collection elements from the database by id.
 */
package com.quaroria.jones.collectionview.controller;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.utils.HttpUtils;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads where a collection view is to open from the intent that started it, and finds the model
 * objects a {@link LoadAt} names: the collection element to show, its publication and its
 * top-level collection element.
 *
 * Intent extras: "load_at" (a LoadAt), "navTo" (a navto URI), "phonegapServer" (host:port of a
 * server whose articles.json lists the articles to show); an ACTION_SEARCH intent searches for
 * its SearchManager.QUERY. Without any of these, the top-level content is shown.
 */
@Singleton
public class CollectionViewUtils {

    /**
     * Intent extra keys read by this class; the class comment lists what each holds.
     */
    static final String EXTRA_LOAD_AT = "load_at";
    static final String EXTRA_NAV_TO = "navTo";
    static final String EXTRA_PHONEGAP_SERVER = "phonegapServer";
    /** The variable of the publication's search link template that takes the search term. */
    static final String SEARCH_TERM_VARIABLE = "searchTerm";

    /** Static, as the application module injects this class's statics. */
    @Inject static EntityFactory _entityFactory;
    /**
     * The three injected fields below are instance fields, filled when this singleton is created.
     */
    @Inject OperationFactory _operationFactory;
    @Inject HttpUtils _httpUtils;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject Context _context;

    /** The last intent read and its LoadAt; a phonegap intent is read more than once per launch. */
    private Intent _lastIntent = null;
    /**
     * Compared by identity with the next intent, so reading the same intent again does not repeat
     * a PhoneGap download.
     */
    private LoadAt _lastLoadAt = null;
    /** The last LoadAt resolved and its element, so sideloaded and search elements are built once. */
    private LoadAt _lastResolvedLoadAt = null;
    /**
     * Together with _lastResolvedLoadAt, this makes repeated resolution of the same LoadAt return
     * the same element.
     */
    private CollectionElement _lastResolvedElement = null;

    @Inject
    public CollectionViewUtils() {
    }

    //==============================================================================================
    // Intents
    //==============================================================================================

    public String getNavToFromIntent(Intent intent) {
        // A null intent gives null rather than failing.
        return intent != null ? intent.getStringExtra(EXTRA_NAV_TO) : null;
    }

    public synchronized LoadAt getLoadAtFromIntent(Intent intent) {
        // Identity, not equality: a different Intent with the same extras is read again. A null
        // intent is never a hit, so each call makes a new top-level LoadAt.
        if (intent != null && intent == _lastIntent) {
            return _lastLoadAt;
        }
        // Runs while holding this object's lock, so a slow PhoneGap download makes other callers
        // wait.
        LoadAt loadAt = readLoadAt(intent);
        _lastIntent = intent;
        _lastLoadAt = loadAt;
        return loadAt;
    }

    /**
     * Precedence: an explicit LoadAt, then a non-blank search, then a PhoneGap server, and
     * otherwise the top-level content.
     */
    private LoadAt readLoadAt(Intent intent) {
        if (intent != null) {
            Serializable extra = intent.getSerializableExtra(EXTRA_LOAD_AT);
            // The instanceof test also rejects a missing extra, which comes back as null.
            if (extra instanceof LoadAt) {
                return (LoadAt) extra;
            }

            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                // A blank or whitespace-only query falls through to the checks below; a real query
                // is trimmed before use.
                if (query != null && !query.trim().isEmpty()) {
                    return new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, query.trim(), (LoadAt.Target) null);
                }
            }

            String server = intent.getStringExtra(EXTRA_PHONEGAP_SERVER);
            if (server != null) {
                // Blocks until articles.json is fetched; a failure shows an empty collection.
                ArrayList<ArticleDescriptor> descriptors = _operationFactory.createDownloadAndParseArticlesJsonOperation().execute(server);
                if (descriptors == null) {
                    DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "No articles from PhoneGap server %s", server);
                    // An empty list still yields a PhoneGap LoadAt, which then shows an empty
                    // collection.
                    descriptors = new ArrayList<ArticleDescriptor>();
                }
                return new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, server, descriptors);
            }
        }
        // With a null element id, resolution falls back to the publication's top-level content.
        return new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, (Integer) null);
    }

    //==============================================================================================
    // Model objects of a LoadAt
    //==============================================================================================

    /**
     * The collection element whose elements the collection view shows, or null when it cannot be
     * known yet (a top-level load while the publication is a shell).
     */
    public synchronized CollectionElement getCollectionElementFromLoadAt(LoadAt loadAt) {
        if (loadAt == null) {
            return null;
        }
        // Identity cache: resolving the same LoadAt again returns the same element, so in-memory
        // collections with random ids are not rebuilt.
        if (loadAt == _lastResolvedLoadAt) {
            return _lastResolvedElement;
        }

        CollectionElement element;
        switch (loadAt.getType()) {
            case LOAD_VIA_SEARCH:
                element = createSearchPageElement(loadAt.getSearchString());
                break;
            case LOAD_VIA_SEARCH_RESULT:
                element = createSearchResultsElement(loadAt.getSearchString(), loadAt.getChildTarget());
                break;
            case LOAD_VIA_SIDELOADING:
                element = createSideloadedElement(loadAt.getSideloadDirs());
                break;
            case LOAD_VIA_PHONEGAP_SERVER:
                element = createPhonegapElement(loadAt.getArticleDescriptors());
                break;
            case LOAD_VIA_TOP_LEVEL_CONTENT:
                element = getCollectionElementById(loadAt.getCollectionElementId());
                // No stored element with that id, so the current publication's top-level content
                // is used instead.
                if (element == null) {
                    Publication publication = MainApplication.getPublication().getCurrent();
                    element = publication != null ? publication.getTopLevelContent() : null;
                }
                if (element == null) {
                    // Returns without caching, so a later call can succeed once the publication
                    // has its top-level content.
                    return null;
                }
                break;
            default:
                // Other types read the element by id. A null result here or above is cached too,
                // so the same LoadAt is not retried.
                element = getCollectionElementById(loadAt.getCollectionElementId());
                break;
        }

        _lastResolvedLoadAt = loadAt;
        _lastResolvedElement = element;
        return element;
    }

    /** The publication a LoadAt was made in, or null when it names none. */
    public UnversionedReference<Publication> getPublicationFromLoadAt(LoadAt loadAt) {
        if (loadAt == null || loadAt.getPublicationId() == null) {
            return null;
        }
        UnversionedReference<Publication> publication = MainApplication.getPublication();
        Publication current = publication.getCurrent();
        // A LoadAt from another publication gives null. If no current publication is loaded, the
        // reference is returned without a check.
        if (current != null && !loadAt.getPublicationId().equals(current.getId())) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "LoadAt publication %s is not the current publication %s",
                    loadAt.getPublicationId(), current.getId());
            return null;
        }
        return publication;
    }

    /** The top-level collection element a LoadAt was made under, or null when it names none. */
    public CollectionElement getTopLevelCollectionElementFromLoadAt(LoadAt loadAt) {
        return loadAt != null ? getCollectionElementById(loadAt.getTopLevelCollectionElementId()) : null;
    }

    private CollectionElement getCollectionElementById(Integer id) {
        // Null and negative ids both mean that no element is named.
        if (id == null || id < 0) {
            return null;
        }
        try {
            // Queries share CollectionElement's database lock, so they do not interleave with
            // other database work on that table.
            synchronized (CollectionElement.DATABASE_LOCK) {
                return CollectionElement.getDao().queryForId(id);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load collection element %d", id);
            return null;
        }
    }

    //==============================================================================================
    // Search
    //==============================================================================================

    /** A page holding the search collection, so its results show as a browse page. */
    private CollectionElement createSearchPageElement(String keyword) {
        FilteredCollection search = createSearchCollection(keyword);
        if (search == null) {
            return null;
        }
        // A search wrapper holds only the search collection, so the view opens on it and shows the
        // results as a browse page.
        CollectionElement wrapper = createWrapperCollectionElement(true);
        FilteredCollection wrapperCollection = (FilteredCollection) wrapper.getContentElement();
        CollectionElement searchElement = _entityFactory.createCollectionElementForSideloading(wrapperCollection, search, 0, 0);
        wrapperCollection.setSideloadedCollectionElements(Collections.singletonList(searchElement));
        return wrapper;
    }

    /** The search collection itself, so its results page one by one, starting at the target. */
    private CollectionElement createSearchResultsElement(String keyword, LoadAt.Target target) {
        FilteredCollection search = createSearchCollection(keyword);
        if (search == null) {
            return null;
        }
        CollectionElement wrapper = createWrapperCollectionElement(true);
        // The search element's parent is a wrapper, but the element itself is returned so its
        // results page one by one.
        CollectionElement searchElement = _entityFactory.createCollectionElementForSideloading(
                (FilteredCollection) wrapper.getContentElement(), search, 0, 0);
        // Without a target name the results open at their first item.
        if (target != null && target.name != null) {
            searchElement.setScrollPosition(new CollectionScrollPosition(target.name),
                    new NavigationController.ScrollDescriptor(this, false), false);
        }
        return searchElement;
    }

    /** A shell search collection; the refresh that a shell gets runs the search. */
    private FilteredCollection createSearchCollection(String keyword) {
        Publication publication = MainApplication.getPublication().getCurrent();
        String searchHref = publication != null ? publication.getSearchHref() : null;
        // Both a keyword and the publication's search link template are required; otherwise
        // nothing is built and the caller gets null.
        if (keyword == null || searchHref == null) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Cannot search for %s without a search link", keyword);
            return null;
        }
        Map<String, String> vars = new HashMap<String, String>();
        vars.put(SEARCH_TERM_VARIABLE, keyword);
        // Replaces the searchTerm variable of the publication's template with the keyword to form
        // the search link.
        String href = _httpUtils.expandTemplates(searchHref, vars);

        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.isSearch = true;
        descriptor.searchKeyword = keyword;
        descriptor.isShell = true;
        descriptor.selfHref = href;
        // The expanded link also serves as the entity id, and the keyword as name and title.
        descriptor.entityId = href;
        descriptor.name = keyword;
        descriptor.title = keyword;
        descriptor.openTo = Collection.OpenTo.BROWSE_PAGE.parseValue;
        return _entityFactory.createSearch(descriptor);
    }

    //==============================================================================================
    // Sideloading
    //==============================================================================================

    /**
     * A collection of the articles found in the given directories, relative to the app's external
     * files directory unless absolute. A directory is an article, or holds article directories.
     */
    private CollectionElement createSideloadedElement(List<String> sideloadDirs) {
        List<ArticleDescriptor> descriptors = new ArrayList<ArticleDescriptor>();
        if (sideloadDirs != null) {
            for (String path : sideloadDirs) {
                File dir = new File(path);
                // A relative path such as "articles" is resolved under the app's external files
                // directory.
                if (!dir.isAbsolute()) {
                    dir = new File(_context.getExternalFilesDir(null), path);
                }
                addSideloadedArticles(dir, descriptors);
            }
        }
        return createArticlesElement(descriptors, false);
    }

    private void addSideloadedArticles(File dir, List<ArticleDescriptor> descriptors) {
        // The directory type decides whether the directory is one article, a folder of articles,
        // or nothing.
        switch (_articleViewUtils.getSideloadedDirectoryType(dir)) {
            case JUPITER_ARTICLE:
                descriptors.add(createSideloadedArticleDescriptor(dir, false));
                break;
            case FOLIO_ARTICLE:
                descriptors.add(createSideloadedArticleDescriptor(dir, true));
                break;
            case ARTICLE_COLLECTION:
                // listFiles gives null if the directory cannot be listed; then nothing is added.
                File[] children = dir.listFiles();
                if (children != null) {
                    // Sorted by path, so articles appear in a stable alphabetical order.
                    Arrays.sort(children);
                    for (File child : children) {
                        // Only direct subdirectories that are articles are taken; files and nested
                        // collections are skipped.
                        ArticleViewUtils.DirectoryType type = child.isDirectory()
                                ? _articleViewUtils.getSideloadedDirectoryType(child) : ArticleViewUtils.DirectoryType.NONE;
                        if (type == ArticleViewUtils.DirectoryType.JUPITER_ARTICLE || type == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE) {
                            descriptors.add(createSideloadedArticleDescriptor(child, type == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE));
                        }
                    }
                }
                break;
            default:
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "No sideloaded content in %s", dir);
                break;
        }
    }

    private static ArticleDescriptor createSideloadedArticleDescriptor(File dir, boolean isFolio) {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        // The absolute path serves as href and id, so the same directory always yields the same
        // article id.
        descriptor.selfHref = dir.getAbsolutePath();
        descriptor.entityId = dir.getAbsolutePath();
        descriptor.name = dir.getName();
        descriptor.title = dir.getName();
        descriptor.root = dir;
        descriptor.isLegacyFolioFormat = isFolio;
        return descriptor;
    }

    private CollectionElement createPhonegapElement(List<ArticleDescriptor> descriptors) {
        // A null list becomes empty, so the PhoneGap load still opens an empty collection.
        return createArticlesElement(descriptors != null ? descriptors : new ArrayList<ArticleDescriptor>(), true);
    }

    /** A collection of the given articles, all of which are on the device or the PhoneGap server. */
    private CollectionElement createArticlesElement(List<ArticleDescriptor> descriptors, boolean servedFromPhonegap) {
        CollectionElement wrapper = createWrapperCollectionElement(false);
        FilteredCollection collection = (FilteredCollection) wrapper.getContentElement();
        List<CollectionElement> elements = new ArrayList<CollectionElement>();
        for (int i = 0; i < descriptors.size(); i++) {
            ArticleDescriptor descriptor = descriptors.get(i);
            // Marks the caller's descriptors in place, so every article is treated as sideloaded.
            descriptor.isSideloaded = true;
            if (servedFromPhonegap) {
                descriptor.isServedFromPhoneGap = true;
            }
            if (descriptor.name == null) {
                // Name fallback: with no name, title "Intro" gives "Intro"; with neither, the
                // article at index 3 is named "3".
                descriptor.name = descriptor.title != null ? descriptor.title : Integer.toString(i);
            }
            // The index i is the element's position in the wrapper collection.
            elements.add(_entityFactory.createCollectionElementForSideloading(collection,
                    _entityFactory.getOrCreateArticle(descriptor), 0, i));
        }
        collection.setSideloadedCollectionElements(elements);
        return wrapper;
    }

    /** A collection that lives only in memory and opens to its content; a search's is a search too. */
    private CollectionElement createWrapperCollectionElement(boolean isSearch) {
        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.isSearch = isSearch;
        descriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        // A random UUID serves as href, id and name, so each wrapper is new and never matches a
        // stored collection.
        descriptor.selfHref = UUID.randomUUID().toString();
        descriptor.entityId = descriptor.selfHref;
        descriptor.name = descriptor.selfHref;
        descriptor.isSideloaded = true;
        FilteredCollection collection = _entityFactory.getOrCreateFilteredCollection(descriptor);
        // A null parent makes the wrapper a root element with no collection above it.
        return _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
    }
}
