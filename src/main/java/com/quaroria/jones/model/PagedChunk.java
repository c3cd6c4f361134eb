/*
 * Holds one page-linked run of a collection's elements as an ORMLite row and grows it by fetching
 * the previous or next page from the delivery service. Elements load lazily from the
 * CollectionElement table, and a viewable-only list is rebuilt from them. _elementsLock guards
 * both lists, while the id, page links and operation registration use the read-write lock. init
 * and loadMore pass an ElementsDescriptor to consumeDescriptor. It creates content and collection
 * elements, renumbers indices, persists them, updates the page links, lets the owning chunk list
 * merge overlaps, persists the chunk and signals the added elements. The _persisted and
 * _unpersisted flags decide whether persist or unpersist touch the database at all.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.LayoutCardTemplate;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.BannerDescriptor;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.ContentDescriptor;
import com.quaroria.jones.model.vo.ElementsDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationOwnerDelegate;
import com.quaroria.jones.operation.VersionedEntityMimeTypes;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ExceptionUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement>
{
    /**
     * Static collaborators are shared by all chunks and must be set before any instance is built,
     * since the _elementsAddedSignal initializer calls _signalFactory.
     */
    @Inject
    static SignalFactory _signalFactory;
    @Inject
    static HttpUtils     _httpUtils;
    @Inject
    static ExceptionUtils _exceptionUtils;
    @Inject
    static SettingsService _settingsService;
    @Inject
    static EntityDeliveryServiceParser _entityParser;
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * When a chunk comes from the injection adapter, these are set only after the constructor
     * returns, so neither constructor may use them.
     */
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Class-wide monitor held around chunk row writes in persist and unpersist, so those DAO calls
     * run one at a time across all chunks.
     */
    public static final Object          DATABASE_LOCK = new Object();

    static Dao<PagedChunk, String>         _dao = null;
    /**
     * Creates the DAO on the first call through the static persistence manager and returns the
     * same instance afterwards.
     */
    public static Dao<PagedChunk, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(PagedChunk.class);
        }

        return _dao;
    }

    /**
     * Foreign reference stored as the collectionId column. It filters the element query in
     * getElements and lets postConstruct recover the chunk list.
     */
    @DatabaseField(columnName = "collectionId", foreign = true)
    private Collection _collection;

    /**
     * The database assigns this when the row is first created. Elements built in consumeDescriptor
     * take whatever value it holds at that moment as their chunkId.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected int                    _id;

    /**
     * A null link means nothing more can be loaded in that direction. When both links are null,
     * isComplete reports true.
     */
    @DatabaseField(columnName = "prevPage")
    private String                              _prevPage;

    @DatabaseField(columnName = "nextPage")
    private String                              _nextPage;

    /**
     * Item count reported by the server, or Integer.MAX_VALUE when the descriptor gave none. The
     * list-based init sets it to the list length.
     */
    @DatabaseField(columnName = "totalSize")
    private int                                 _totalSize;

    /**
     * Number of elements the initial descriptor carried; later loads do not change it.
     */
    @DatabaseField(columnName = "pageSize")
    private int                                 _pageSize;

    /**
     * Guards the id, page links and operation registration. The element lists use _elementsLock
     * instead.
     */
    protected final ReentrantReadWriteLock      _lock            = new ReentrantReadWriteLock();
    protected final Lock                        _readLock        = _lock.readLock();
    protected final Lock                        _writeLock       = _lock.writeLock();
    protected final Object                      _elementsLock    = new Object();

    private           boolean                        _hasPostConstructed                           = false;
    /**
     * _persisted true means the row needs no write, so persist skips it. _unpersisted true means
     * the row was deleted or must not be written, which blocks persist permanently.
     */
    protected final AtomicBoolean                    _persisted                   = new AtomicBoolean(false);
    protected final AtomicBoolean                    _unpersisted                 = new AtomicBoolean(false);


    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    private boolean _isComplete = false;

    private final LinkedList<CollectionElement>  _elements       = new LinkedList<CollectionElement>();
    /**
     * getAndSet(true) lets only the first getElements call query the database. Constructors and
     * init that already hold the list set it beforehand so no query replaces their elements.
     */
    private final AtomicBoolean                 _hasLoadedElements  = new AtomicBoolean(false);
    /**
     * Reads the static _signalFactory during construction, which is why static injection must come
     * first.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();

    
    /**
     * Subset of _elements whose isViewable is true, kept in index order and rebuilt whole by
     * updateViewableElementsList.
     */
    private final LinkedList<CollectionElement>  _viewableElements = new LinkedList<CollectionElement>();
    private AtomicBoolean                        _hasLoadedViewableElements  = new AtomicBoolean(false);

    /**
     * Tracks registered operations and checks the ModificationKey that loadMore requires.
     */
    private final OperationOwnerDelegate    _operationOwnerDelegate  = new OperationOwnerDelegate(null);

    /**
     * Owning chunk list used to merge overlapping chunks. For chunks built without one,
     * postConstruct restores it from the collection.
     */
    private IChunkList _chunks;

    /**
     * Starts as persisted with elements not yet loaded, so getElements will query them and persist
     * skips until something changes.
     */
    public PagedChunk()
    {
        _persisted.set(true);
    }

    /**
     * A new in-memory chunk for the given list. With persisted false, _unpersisted is set so
     * persist never writes it. Elements count as loaded, so no database query replaces them.
     */
    public PagedChunk(final CollectionChunks chunks, final boolean persisted)
    {
        _haveLoadedCurrentStateChangingOperation.set(true);
        _chunks = chunks;
        _collection = chunks.getCollection();
        _unpersisted.set(!persisted);
        _hasLoadedElements.set(true);
    }

    /**
     * consumeDescriptor runs first with INIT, which sets both page links and adds elements from
     * index 0. The sizes are recorded afterwards, and clearing _persisted makes the next persist
     * write them.
     */
    public void init(final ElementsDescriptor elementsDesc)
    {
        consumeDescriptor(elementsDesc, ISignalingPagedChunk.LoadMoreOption.INIT);
        // Example: a descriptor with 20 elements and no total gives _totalSize Integer.MAX_VALUE
        // and _pageSize 20.
        if(elementsDesc.totalNumberOfItems != null)
        {
            _totalSize = elementsDesc.totalNumberOfItems;
        }
        else
        {
            _totalSize = Integer.MAX_VALUE;
        }
        _pageSize = elementsDesc.elements.size();
        _persisted.set(false);
    }

    /**
     * Replaces the elements with the given list without touching the database and marks them
     * loaded so no lazy query overwrites them. Both sizes become the list length, e.g. 5 and 5.
     */
    public void init(final List<CollectionElement> elements)
    {
        synchronized (_elementsLock)
        {
            _hasLoadedElements.set(true);
            _elements.clear();
            _elements.addAll(elements);
        }
        _totalSize = _elements.size();
        _pageSize = _totalSize;
        _persisted.set(false);
    }

    @Override
    public int getId()
    {
        // The read lock lets readers share access while setters and operation registration hold
        // the write lock.
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public String getPrevPage()
    {
        _readLock.lock();
        try
        {
            return _prevPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    /**
     * Any change clears _persisted so the next persist writes the row again.
     */
    public void setPrevPage(final String prevPage)
    {
        _writeLock.lock();
        try
        {
            _prevPage = prevPage;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public String getNextPage()
    {
        _readLock.lock();
        try
        {
            return _nextPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    public void setNextPage(final String nextPage)
    {
        _writeLock.lock();
        try
        {
            _nextPage = nextPage;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    /**
     * Chunks built with a CollectionChunks already have _chunks. Others, such as those from the
     * no-argument constructor, recover it from their collection here.
     */
    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;
        if(_chunks == null && _collection != null)
        {
            // Restore the chunk list reference from the owning collection
            _chunks = _collection.getChunks();
        }
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    /**
     * Writes the row only for non-search collections, and only when the chunk is dirty and was
     * never unpersisted. getAndSet claims the write so two concurrent callers do not both write. A
     * failed write restores the dirty flag before rethrowing.
     */
    public void persist() throws SQLException
    {
        if (null != _collection &&  !_collection.isSearch())
        {
            // The read lock keeps setters from changing the page links while the row is being
            // written.
            _readLock.lock();
            try
            {
                if (!_persisted.getAndSet(true) && !_unpersisted.get())
                {
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException e) {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                }
            }
            finally
            {
                _readLock.unlock();
            }
        }
    }

    /**
     * Deletes the row at most once, because getAndSet on _unpersisted turns later calls into
     * no-ops and stops persist from writing again. _persisted is set true only after the delete
     * returns.
     */
    public void unpersist() throws SQLException
    {
        if (null != _collection && !_collection.isSearch())
        {
            _writeLock.lock();
            try
            {
                if (!_unpersisted.getAndSet(true))
                {
                    synchronized (DATABASE_LOCK) {
                        getDao().delete(this);
                    }
                    _persisted.set(true);
                }
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }

    /**
     * Loads the elements once, ordered by index and filtered by owning collection and this chunk's
     * id. A query failure is only logged; the flag stays set, so no retry happens. Locks are taken
     * as _elementsLock, then CollectionElement.DATABASE_LOCK. The live list is returned, so
     * callers see later additions.
     */
    @Override
    public LinkedList<CollectionElement> getElements()
    {
        synchronized (_elementsLock)
        {
            if(!_hasLoadedElements.getAndSet(true))
            {
                synchronized (CollectionElement.DATABASE_LOCK)
                {
                    try
                    {
                        List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
                                .orderBy("index", true).where().eq("collectionId", _collection).and()
                                .eq("chunkId", _id).query();
                        _elements.clear();
                        _elements.addAll(elements);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: " + _collection);
                    }
                }
            }
        }
        return _elements;
    }

    /**
     * Returns an array list copy of the backing elements, as opposed to the linked list returned by {@link #getElements()}.
     */
    @Override
    public List<CollectionElement> getElementsClone()
    {
        // Holding _elementsLock during the copy keeps consumeDescriptor from inserting mid-copy.
        // getElements re-enters the same monitor.
        synchronized (_elementsLock)
        {
            final LinkedList<CollectionElement> elements = getElements();
            return new ArrayList<CollectionElement>(elements);
        }
    }

    /**
     * Builds the viewable list on the first call only. After that it changes only when
     * updateViewableElementsList runs, which consumeDescriptor does after adding elements.
     */
    @Override
    public LinkedList<CollectionElement> getViewableElements()
    {
        synchronized (_elementsLock)
        {
            if (!_hasLoadedViewableElements.getAndSet(true))
            {
                updateViewableElementsList();
            }
        }
        return _viewableElements;
    }
    /**
     * Rebuilds the filtered list from scratch in element order. For example, A, B (not viewable),
     * C gives A, C.
     */
    void updateViewableElementsList()
    {
        synchronized (_elementsLock)
        {
            _viewableElements.clear();
            for (final CollectionElement collectionElement : getElements())
            {
                if (collectionElement.isViewable())
                {
                    _viewableElements.add(collectionElement);
                }
            }
        }
    }

    @Override
    public int currentSize()
    {
        return getElements().size();
    }

    @Override
    public int currentViewableSize()
    {
        return getViewableElements().size();
    }

    @Override
    public int totalSize()
    {
        return _totalSize;
    }

    @Override
    public int pageSize()
    {
        return _pageSize;
    }

    @Override
    public boolean isEmpty()
    {
        return getElements().isEmpty();
    }

    /**
     * The index is into the viewable list, so positions differ from getElements when some elements
     * are hidden. An out-of-range index throws IndexOutOfBoundsException.
     */
    @Override
    public CollectionElement getViewableElement(int i)
    {
        return getViewableElements().get(i);
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal()
    {
        return _elementsAddedSignal;
    }

    /**
     * Iterates the live list, so adding elements during iteration can throw
     * ConcurrentModificationException.
     */
    @Override
    public Iterator<CollectionElement> iterator()
    {
        return getElements().iterator();
    }

    @Override
    public boolean isComplete()
    {
        // Only a true result is cached, and it stays true even if a link is set again later. While
        // the result is false, each call rechecks both links under the read lock.
        if (!_isComplete)
        {
            _isComplete = getPrevPage() == null && getNextPage() == null;
        }
        return _isComplete;
    }

    /**
     * Fetches the page named by the next or previous link and merges it through consumeDescriptor.
     * A bad key throws before any request, and a null link makes the call do nothing. Any option
     * other than NEXT follows the previous link.
     */
    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        final String loadMore = (option == LoadMoreOption.NEXT) ? getNextPage() : getPrevPage();
        if (loadMore != null)
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", option, _collection != null ? _collection.getName() : null);
            Request request = null;
            try
            {
                request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(loadMore)).build();
                // Search collections request search elements rather than view elements through the
                // request's MIME type.
                final String mimeType = _collection.isSearch() ? VersionedEntityMimeTypes.SEARCH_ELEMENTS : VersionedEntityMimeTypes.VIEW_ELEMENTS;
                request = _httpUtils.addMimeType(request, mimeType);
                final Response response = _httpUtils.getHttpClient().newCall(request).execute();
                final ResponseBody body = response.body();
                try
                {
                    // A non-2xx response becomes BAD_RESPONSE with its status code. A parse
                    // failure becomes PARSE_ERROR with -1 as the code.
                    if (response.isSuccessful())
                    {
                        final ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());
                        consumeDescriptor(elementsDesc, option);
                    }
                    else
                    {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "There was a problem requesting a page from a paged collection", null, request.url(), response.code());
                    }
                }
                finally
                {
                    // The body is closed on every path. A failure to close is ignored so it cannot
                    // replace the real outcome.
                    if(body != null)
                    {
                        try
                        {
                            body.close();
                        }
                        catch (IOException e)
                        {
                            // Unable to close
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // Network and read failures, including those from execute, are converted through
                // ExceptionUtils and thrown.
                throw _exceptionUtils.convertIOException(e);
            }
            catch (EntityDeliveryServiceParserException e)
            {
                throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
            }
        }
    }

    /**
     * Fetches and parses the elements page at a delivery path without changing any chunk. Unlike
     * loadMore, it reports a 404 as NOT_FOUND and other failures as BAD_RESPONSE.
     */
    public static ElementsDescriptor loadAt(String elementPath) throws Throwable
    {
        URL url = null;
        Request request = null;
        try
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);
            request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(elementPath)).build();
            final Response response = _httpUtils.getHttpClient().newCall(request).execute();
            final ResponseBody body = response.body();
            try
            {
                if (response.isSuccessful())
                {
                    return _entityParser.parseElements(body.byteStream());
                }
                else
                {
                    if(response.code() == 404)
                    {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), request != null ? request.url() : url, response.code());
                    }
                    else
                    {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), request != null ? request.url() : url, response.code());
                    }
                }
            }
            finally
            {
                if(body != null)
                {
                    try
                    {
                        body.close();
                    }
                    catch (IOException e)
                    {
                        // Unable to close
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw _exceptionUtils.convertIOException(e);
        }
        catch (EntityDeliveryServiceParserException e)
        {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
        }
    }

    /**
     * Turns a descriptor into content and collection elements and merges them into this chunk, at
     * the front for PREV and at the back for NEXT or INIT.
     */
    private void consumeDescriptor(ElementsDescriptor elementsDesc, LoadMoreOption option)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", elementsDesc.elements.size(), option);
        final LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
        final List<ContentElement> pagedElementsAdded = new ArrayList<ContentElement>();
        final Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<ContentElement, ContentDescriptor>();
        // Only article, collection and banner descriptors produce elements, and only those with a
        // cardTemplate link are kept; all others are dropped.
        for (final ContentDescriptor elementDesc : elementsDesc.elements)
        {
            ContentElement<?> elementToAdd = null;
            if(elementDesc instanceof ArticleDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor)elementDesc);
            }
            else if(elementDesc instanceof CollectionDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)elementDesc);
            }
            else if(elementDesc instanceof BannerDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor)elementDesc);
            }
            if(elementToAdd != null &&
                elementDesc.links.get("cardTemplate") != null)
            {
                pagedElementsAdded.add(elementToAdd);
                // The map ties each content element back to its descriptor for the card template
                // lookup below.
                elementsAddedMap.put(elementToAdd, elementDesc);
            }
        }

        // Only elements with a card template link are added; if there are none, there is nothing to do.
        if(pagedElementsAdded.isEmpty())
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
        }
        else
        {
            // First and last are captured before anything is added, so their indices afterwards
            // mark where the new run begins or ends.
            CollectionElement firstElement = null;
            CollectionElement lastElement = null;
            
            final LinkedList<CollectionElement> elements = getElements();
            if(elements != null && !elements.isEmpty())
            {
                firstElement = elements.getFirst();
                lastElement = elements.getLast();
            }
            
            int startIndex = 0;
            // Example for PREV: with existing indices 0 to 9 and 3 new elements, the existing ones
            // become 3 to 12 and the new ones take 0 to 2.
            if(LoadMoreOption.PREV == option)
            {
                // If we're loading prev, we need to offset the indices
                final int offset = pagedElementsAdded.size();
                synchronized (_elementsLock)
                {
                    for(final CollectionElement element : getElements())
                    {
                        final int index = element.getIndex();
                        element.setIndex(index + offset);
                    }

                    // Persist the updated elements
                    _databaseUtils.persistCollectionElementsInBatch(getElements());
                }
            }
            else
            {
                // NEXT and INIT append from the current size. For example, 10 existing elements
                // give the new ones indices 10, 11 and so on.
                startIndex = getElements().size();
            }

            // Create a map to ensure we have fast lookup when creating the collection elements.
            final Map<String, CardTemplate> cardMap = new HashMap<String, CardTemplate>();

            // Map the layout's card templates by name
            for(final LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
            {
                // Card templates are keyed by name. A later template with the same name replaces
                // an earlier one.
                final CardTemplate template = layoutTemplate.getCardTemplate();
                cardMap.put(template.getName(), template);
            }

            // Create a collection element for each element that was given
            for(final ContentElement element : pagedElementsAdded)
            {
                final ContentDescriptor elementDesc = elementsAddedMap.get(element);
                final LinkDescriptor cardLink = elementDesc.links.get("cardTemplate");
                // The template is matched by the link's entityName. A name absent from the layout
                // yields a null template.
                final CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));
                final CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, element, _id, startIndex, elementDesc.sortValue, cardTemplate);
                synchronized (_elementsLock)
                {
                    // Inserting at the running startIndex keeps PREV elements in order ahead of
                    // the old ones and appends the rest.
                    getElements().add(startIndex, collectionElement);
                }
                ++startIndex;
                collectionElementsAdded.add(collectionElement);
            }

            // Content elements are stored first, then the collection elements built on them.
            _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

            // INIT sets both links, while NEXT updates only the next link and PREV only the
            // previous one. A missing link in the response therefore marks that direction as
            // exhausted.
            if(LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option)
            {
                LinkDescriptor next = null;
                if(elementsDesc.links != null && elementsDesc.links.containsKey("next"))
                {
                    next = elementsDesc.links.get("next");
                }
                setNextPage(next != null ? next.href : null);
            }

            if(LoadMoreOption.PREV == option || LoadMoreOption.INIT == option)
            {
                LinkDescriptor prev = null;
                if(elementsDesc.links != null && elementsDesc.links.containsKey("prev"))
                {
                    prev = elementsDesc.links.get("prev");
                }
                setPrevPage(prev != null ? prev.href : null);
            }

            // The owning list may merge this chunk with a neighbour it now overlaps. This requires
            // _chunks to be set by a constructor or postConstruct.
            _chunks.mergeChunkIfOverlapped(this, option);

            try
            {
                // A persist failure is logged and not rethrown, so the added elements are still
                // signalled.
                persist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "persist chunk failed");
            }

            // Figure out which elements to send out with the dispatch by comparing the indices
            final List<CollectionElement> elementsAdded;
            // New elements are located by index in the live list. For PREV, firstElement was
            // already shifted by the offset, so its index equals the number of new front elements.
            // Otherwise, old last index 9 in a list now of 13 gives subList(10, 13). With no old
            // elements, the whole list counts as added.
            if(LoadMoreOption.PREV == option)
            {
                if(firstElement == null)
                {
                    elementsAdded = elements;
                }
                else
                {
                    elementsAdded = elements.subList(0, firstElement.getIndex());
                }
            }
            else
            {
                if(lastElement == null)
                {
                    elementsAdded = elements;
                }
                else
                {
                    elementsAdded = elements.subList(lastElement.getIndex() + 1, elements.size());
                }
            }
            // The viewable list is refreshed before dispatch so listeners find the new elements
            // there. The dispatched list is a view over the live element list.
            if (elementsAdded.size() > 0)
            {
                ChunkElementsAddedData addedData;
                updateViewableElementsList();
                addedData = new ChunkElementsAddedData(this, elementsAdded, option == LoadMoreOption.PREV ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK);
                _elementsAddedSignal.dispatch(addedData);
            }
        }
    }


    /********************************************************
    /** Operation related methods
    /********************************************************/
    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }
    /**
     * Registration and completion take the write lock, so they wait for readers of the page links
     * and for persist.
     */
    @Override
    public void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.registerOperation(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    @Override
    public void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.operationComplete(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    /**
     * loadMore calls this first and throws IllegalArgumentException when the delegate rejects the
     * key.
     */
    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Reads _id and the element count without locks and without triggering the lazy load, so an
     * unloaded chunk shows size 0.
     */
    @Override
    public String toString()
    {
        return new StringBuilder().append("[").append(getClass().getSimpleName()).append(":").append(hashCode()).append(", collection=").append(_collection == null ? null : _collection.getName()).append(", id=").append(_id).append(", size:").append(_elements.size()).append("]").toString();
    }
}
