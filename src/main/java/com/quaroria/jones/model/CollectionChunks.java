package com.quaroria.jones.model;

import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.collectionview.controller.LoadAt;
import com.quaroria.jones.collectionview.controller.LoadAtTarget;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.enums.EntityType;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.ElementsDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.operation.helpers.CollectionDependencyHelper;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ExceptionUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Class represents a group of Entity's (Article's & Collection's) that are embedded within a {@link Collection}.
 * 
 */
public class CollectionChunks implements IChunkList, Serializable
{
    /**
     * Written by writeObject and read back and ignored by readObject, so the stream holds this
     * value ahead of the collection id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Entity ID for the Collection that contains these chunks.
     */
    private String _collectionId = null;

    /**
     * Local reference to the Collection. Loaded lazily by {@link #getCollection()} when not set.
     */
    private Collection _collection = null;

    /**
     * Local cache of Chunks. Should always be accessed via {@link #getChunksInternal()}.
     */
    private LinkedList<ISignalingPagedChunk> _chunks = new LinkedList< ISignalingPagedChunk >();

    /**
     * Tracks whether or not we've sync'd local cache {@link #_chunks} with what's in the database.
     */
    private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);

    /**
     * Basic object used for locking on #_chunks.
     */
    private Object _chunksLock = new Object();

    /**
     * Signal for when 2 chunks' have been merged.
     */
    private SignalFactory.SignalImpl< PropertyChange< IChunkList > > _chunkMergedSignal = _signalFactory.createSignal();

    /**
     * Signal for when a chunk has been added.
     */
    private SignalFactory.SignalImpl < ISignalingPagedChunk > _chunkAddedSignal = _signalFactory.createSignal();

    /**
     * Signal for when a chunk has been removed.
     */
    private SignalFactory.SignalImpl < ISignalingPagedChunk > _chunkRemovedSignal = _signalFactory.createSignal();

    /**
     * Needed for parsing {@link EntityDescriptor}'s that come back from Delivery service.
     */
    @Inject
    static EntityDeliveryServiceParser _entityParser;

    /**
     * Utilities for building and executing HTTP requests.
     */
    @Inject
    static HttpUtils _httpUtils;

    /**
     * Single source for App settings.
     */
    @Inject
    static SettingsService _settingsService;

    /**
     * Needed for creating Signals.
     */
    @Inject
    static SignalFactory _signalFactory;

    /**
     * Factory that we use for creating new {@link Article}'s and {@link Collection}'s.
     */
    @Inject
    EntityFactory _entityFactory;

    /**
     * Database utilities - used for syncing elements.
     */
    @Inject
    DatabaseUtils _databaseUtils;
    
    /**
     * Used for updating dependencies in a collection.
     */
    @Inject
    CollectionDependencyHelper _helper;

    /**
     * Used for converting thrown exceptions.
     */
    @Inject
    ExceptionUtils _exceptionUtils;

    /**
     * Creates a new CollectionChunks instance for the given Collection.
     * 
     * @param collection The collection these chunks are built from.
     */
    public CollectionChunks(Collection collection)
    {
        // Keeping the passed instance means getCollection() need not query the database for it.
        _collection = collection;
        _collectionId = collection.getId();
    }

    /**
     * stitches a new chunk from the given element descriptors.(add new chunk based on Element received form the server)
     * 
     * @return A chunk composed of the given CollectionElement's.
     */
    public PagedChunk createPagedChunk(ElementsDescriptor desc)
    {
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
        addChunkSorted(chunk);
        return chunk;
    }

    /**
     * Stitches a new PagedChunk component from the given CollectionElement's. The CollectionElement's list MUST be in order.
     * 
     * @param elements An ordered list of elements to add to the new chunk.
     * @return A chunk composed of the given CollectionElement's.
     */
    public PagedChunk createPagedChunk(List<CollectionElement> elements)
    {
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
        addChunkSorted(chunk);
        return chunk;
    }

    /**
     * Returns a list of chunks contained by this CollectionChunks instance.
     * 
     * @return A list of chunks. The list will be zero-sized if this CollectionChunks instance does not have any.
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal()
    {
        // The flag is set before the query runs, and addChunkSorted calls back into this method.
        // The nested call then sees true and returns _chunks instead of recursing. A failed query
        // also leaves the flag set, so the load is never retried.
        synchronized (_chunksLock)
        {
            if (!_hasLoadedChunks.getAndSet(true))
            {
                // The two DATABASE_LOCKs are always taken in this order, Collection and then
                // PagedChunk. Other code taking both should keep that order so the threads cannot
                // deadlock.
                synchronized (Collection.DATABASE_LOCK)
                {
                    synchronized (PagedChunk.DATABASE_LOCK)
                    {
                        try
                        {
                            List<PagedChunk> chunks = PagedChunk.getDao().queryBuilder().orderBy("id", true).where()
                                    .eq("collectionId", getCollection()).query();
                            if (chunks != null)
                            {
                                for(PagedChunk chunk : chunks)
                                {
                                    // Each stored chunk goes through addChunkSorted, so the cache
                                    // stays ordered by first sort value and duplicates are
                                    // dropped. Each one also fires the chunk-added signal.
                                    addChunkSorted(chunk);
                                }
                            }
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: "
                                    + _collectionId);
                        }
                    }
                }
            }
        }

        return _chunks;
    }

    public List<ISignalingPagedChunk> getChunks()
    {
        // The result is a snapshot copy, so callers can iterate it while merges change _chunks.
        // The copy is made under _chunksLock.
        synchronized (_chunksLock)
        {
            LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
            return new ArrayList<ISignalingPagedChunk>(chunks);
        }
    }

    /**
     * Returns the first chunk - the chunk which starts with the oldest page.
     * 
     * @return Chunk starts with the oldest or {@code null} if does not exist.
     */
    public ISignalingPagedChunk getLeadingChunk()
    {
        // A chunk with no previous page is the head of the collection, so it is returned whatever
        // its position in the sorted list.
        synchronized (_chunksLock)
        {
            for (ISignalingPagedChunk chunk : getChunksInternal())
            {
                if (chunk.getPrevPage() == null)
                {
                    return chunk;
                }
            }

            // default value if no chunk exists for our CollectionChunks.
            return null;
        }
    }

    public Collection getCollection()
    {
        // The lazy load is not guarded against two threads at once. If the query fails, null is
        // returned and the next call tries again.
        if (_collection == null)
        {
            synchronized (Collection.DATABASE_LOCK)
            {
                try
                {
                    _collection = Collection.getDao().queryForId(_collectionId);
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: " + _collectionId);
                }
            }
        }

        return _collection;
    }

    public ISignalingPagedChunk loadAt(final LoadAtTarget loadAtTarget) throws Throwable
    {
        ISignalingPagedChunk chunk = null;

        // An element already held in any chunk is reused, so the find-element request is only sent
        // when the target is not loaded.
        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type)
        {
            // check if chunk already exists
            chunk = findChunk(loadAtTarget.target);

            if (chunk == null)
            {
                // create a new chunk and add it to the list
                String findElementTemplate = getCollection().getFindElementHref();

                if (findElementTemplate == null)
                {
                    throw new IllegalArgumentException("findElementHref is not provided in Collection "
                            + _collectionId);
                }

                Map<String, String> vars = new HashMap<String, String>();
                // These variable names must match the placeholders in the collection's
                // findElementHref template.
                vars.put("entityType", loadAtTarget.target.type.name);
                vars.put("entityName", loadAtTarget.target.name);

                String findElementPath = _httpUtils.expandTemplates(findElementTemplate, vars);

                ElementsDescriptor elementsDescriptor = PagedChunk.loadAt(findElementPath);

                if (elementsDescriptor != null)
                {
                    chunk = createPagedChunk(elementsDescriptor);
                }
            }
        } else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type)
        {
            // The target type is converted by its name into the EntityType that the get-entity
            // href builder expects.
            EntityType type = EntityType.parse(loadAtTarget.target.type.name);
            String entityPath = _httpUtils.createGetEntityHref(type, loadAtTarget.target.name,
                    _settingsService.getSegmentName());
            EntityDescriptor descriptor = getEntity(entityPath, loadAtTarget);

            if (descriptor != null)
            {
                // create a new chunk and add it to the list
                chunk = createPagedChunk(descriptor);
            }
        } else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type)
        {
            chunk = loadFromLocalCache(loadAtTarget);
        }

        // The result is null when the type matches no branch, or when the request returns no
        // descriptor.
        return chunk;
    }

    /**
     * Merges the given chunk into its neighbor chunks if they 'overlap'. Two chunks (C1 and C2) are considered as
     * overlapping chunks if the sort values at their tail and head overlap.
     * 
     * @param chunk The target chunk to merge into its neighbors.
     * @param loadMoreOption The LoadMoreOption that was chosen when the chunk was loaded.
     */
    public void mergeChunkIfOverlapped(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption loadMoreOption)
    {
        boolean inList = false;
        ISignalingPagedChunk prevChunk = null;
        ISignalingPagedChunk currChunk = null;
        ISignalingPagedChunk nextChunk = null;

        synchronized (_chunksLock)
        {
            ListIterator<ISignalingPagedChunk> it = _chunks.listIterator();

            while (it.hasNext())
            {
                prevChunk = currChunk;
                currChunk = it.next();
                // The loop stops at the given chunk, so prevChunk and nextChunk are its
                // neighbours. If the chunk is not in the list, both end up null or stale until the
                // INIT branch below sets them again.
                if (currChunk == chunk)
                {
                    inList = true;
                    if (it.hasNext())
                    {
                        nextChunk = it.next();
                    }

                    break;
                }
            }

            // After an INIT load the chunk's first sort value may have changed. It is removed and
            // re-added to restore the order, and then its neighbours are found again.
            if (loadMoreOption == ISignalingPagedChunk.LoadMoreOption.INIT)
            {
                if (inList)
                {
                    _chunks.remove(chunk);
                    addChunkSorted(chunk);
                    // The earlier iterator is no longer valid after the list changed, so the
                    // search restarts from the head. currChunk is cleared so the first prevChunk
                    // here is null.
                    currChunk = null;
                    it = _chunks.listIterator();

                    while (it.hasNext())
                    {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        if (currChunk == chunk)
                        {
                            if (it.hasNext())
                            {
                                nextChunk = it.next();
                            } else
                            {
                                nextChunk = null;
                            }

                            break;
                        }
                    }
                } else
                {
                    // A chunk that is not in the list yet is placed by its first sort value.
                    // nextChunk becomes the first chunk that sorts after it, and prevChunk the one
                    // just before it. If no chunk sorts after it, nextChunk stays null.
                    String firstSortValueInNewChunk = chunk.getElements().getFirst().getSortValue();
                    currChunk = null;
                    it = _chunks.listIterator();

                    while (it.hasNext())
                    {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        String firstSortValueInCurrentChunk = currChunk.getElements().getFirst().getSortValue();

                        if (firstSortValueInCurrentChunk.compareTo(firstSortValueInNewChunk) > 0)
                        {
                            nextChunk = currChunk;
                            break;
                        }
                    }

                    if (nextChunk == null)
                    {
                        prevChunk = currChunk;
                    }
                }
            }

            // merge with the previous chunk only when loading a previous page or initializing
            if (prevChunk != null
                    && (loadMoreOption == ISignalingPagedChunk.LoadMoreOption.PREV || loadMoreOption == ISignalingPagedChunk.LoadMoreOption.INIT))
            {
                String lastSortValueInPrevChunk = prevChunk.getElements().getLast().getSortValue();
                String firstSortValueInCurrentChunk = chunk.getElements().getFirst().getSortValue();

                // Sort values are compared as strings. If the previous chunk ends at or after this
                // chunk's start, the two overlap. Example: prev ends "05", this starts "04".
                if (lastSortValueInPrevChunk != null
                        && lastSortValueInPrevChunk.compareTo(firstSortValueInCurrentChunk) >= 0)
                {
                    // at this moment prevChunk and currChunk have overlapped sort values.
                    mergePreviousChunkIntoNextChunk(prevChunk, chunk);
                }
            }

            if (nextChunk != null
                    && (loadMoreOption == ISignalingPagedChunk.LoadMoreOption.NEXT || loadMoreOption == ISignalingPagedChunk.LoadMoreOption.INIT))
            {
                String firstSortValueInNextChunk = nextChunk.getElements().getFirst().getSortValue();
                String lastSortValueInCurrentChunk = chunk.getElements().getLast().getSortValue();

                // The chunks overlap if the next chunk starts at or before this chunk's end.
                // Example: this ends "09", next starts "08".
                if (firstSortValueInNextChunk != null
                        && firstSortValueInNextChunk.compareTo(lastSortValueInCurrentChunk) <= 0)
                {
                    // at this moment currChunk and nextChunk have overlapped sort values.
                    mergeNextChunkIntoPreviousChunk(nextChunk, chunk);
                }
            }
        }
    }

    /**
     * Merges the given previous chunk into the next chunk.
     * 
     * @param previousChunk
     * @param nextChunk
     */
    private void mergePreviousChunkIntoNextChunk(ISignalingPagedChunk previousChunk, ISignalingPagedChunk nextChunk)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s",
                previousChunk, nextChunk);
        synchronized (_chunksLock)
        {
            boolean stitchElementFound = false;
            // The stitch point is the previous chunk's last sort value. The next chunk must
            // contain an element with that exact value, or no merge happens.
            String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
            LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
            ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
            CollectionElement element = null;

            while (nextElementsIt.hasNext())
            {
                element = nextElementsIt.next();
                if (element.getSortValue().compareTo(sortValueToMatch) == 0)
                {
                    stitchElementFound = true;
                    break;
                }
            }

            if (!stitchElementFound)
            {
                return;
            }

            // generate the overlapped chunk
            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            // Walking backward from the match removes the matched element and everything before it
            // from the next chunk. The previous chunk supplies those elements again.
            while (nextElementsIt.hasPrevious())
            {
                element = nextElementsIt.previous();
                overlappedElementList.add(element);
                nextElementsIt.remove();
            }

            // here the overlapped elements were removed from next chunk's elements

            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

            LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
            Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();

            // Copy the elements from previous chunk into the next chunk.
            while (prevElementsIt.hasNext())
            {
                element = prevElementsIt.next();
                // Walking the previous chunk in reverse and adding each element to the front keeps
                // the original order. Example: prev [a,b], next [c] gives [a,b,c].
                nextElementList.addFirst(element);
            }

            // Every element is given the surviving chunk's id and a new 0-based position before
            // the batch persist. The old rows were unpersisted above.
            int index = 0;
            for (CollectionElement overlappedElement : nextElementList)
            {
                overlappedElement.setChunkId(nextChunk.getId());
                overlappedElement.setIndex(index);
                index++;
            }

            ((PagedChunk) nextChunk).updateViewableElementsList();
            ((PagedChunk) nextChunk).setPrevPage(previousChunk.getPrevPage());

            _databaseUtils.persistCollectionElementsInBatch(nextElementList);
        }

        // here we should dispatch the chunk merged signal
        _chunkMergedSignal.dispatch(new PropertyChange< IChunkList >(this, "chunkMerge", previousChunk, nextChunk, this));

        // remove the newly merged, old previous chunk from the list
        removeChunk(previousChunk);
        try
        {
            ((PagedChunk) previousChunk).unpersist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", previousChunk.getId());
        }
    }

    /**
     * Merges the given next chunk into the previous chunk.
     * 
     * @param nextChunk
     * @param previousChunk
     */
    private void mergeNextChunkIntoPreviousChunk(ISignalingPagedChunk nextChunk, ISignalingPagedChunk previousChunk)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk,
                previousChunk);
        synchronized (_chunksLock)
        {
            boolean stitchElementFound = false;
            String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
            LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
            // The stitch point is the next chunk's first sort value, searched for in the previous
            // chunk.
            ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
            CollectionElement element = null;

            while (prevElementsIt.hasNext())
            {
                element = prevElementsIt.next();

                if (element.getSortValue().compareTo(sortValueToMatch) == 0)
                {
                    stitchElementFound = true;
                    break;
                }
            }

            if (!stitchElementFound)
            {
                return;
            }

            // generate the overlapped chunk
            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();

            // move the iterator back so the matched element is removed as well.
            prevElementsIt.previous();
            while (prevElementsIt.hasNext())
            {
                element = prevElementsIt.next();
                overlappedElementList.add(element);
                prevElementsIt.remove();
            }

            // here the overlapped elements were removed from previous chunk's elements

            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

            LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
            Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();

            // Copy the elements from the next chunk into the previous chunk.
            while (nextElementsIt.hasNext())
            {
                element = nextElementsIt.next();
                prevElementList.addLast(element);
            }

            // The elements are renumbered from 0 under the previous chunk's id, so the stored
            // order matches the list.
            int index = 0;
            for (CollectionElement overlappedElement : prevElementList)
            {
                overlappedElement.setChunkId(previousChunk.getId());
                overlappedElement.setIndex(index);
                index++;
            }

            ((PagedChunk) previousChunk).updateViewableElementsList();
            ((PagedChunk) previousChunk).setNextPage(((PagedChunk) nextChunk).getNextPage());
            _databaseUtils.persistCollectionElementsInBatch(prevElementList);
        }

        // here we should dispatch the chunk merged signal
        _chunkMergedSignal.dispatch(new PropertyChange< IChunkList >(this, "chunkMerge", nextChunk, previousChunk, this));

        // remove the newly merged, old next chunk from the list
        removeChunk(nextChunk);
        try
        {
            ((PagedChunk) nextChunk).unpersist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", nextChunk.getId());
        }
    }

    /**
     * Removes the given chunk from the list of chunks if present.
     * 
     * @param chunk
     */
    private void removeChunk(ISignalingPagedChunk chunk)
    {
        // This does not take _chunksLock itself. The merge callers reach it after releasing the
        // lock.
        _chunks.remove(chunk);
        _chunkRemovedSignal.dispatch(chunk);
    }

    public Signal< PropertyChange< IChunkList > > getChunkMergedSignal()
    {
        return _chunkMergedSignal;
    }

    public Signal< ISignalingPagedChunk > getChunkAddedSignal()
    {
        return _chunkAddedSignal;
    }

    public Signal< ISignalingPagedChunk > getChunkRemovedSignal()
    {
        return _chunkRemovedSignal;
    }

    /**
     * Used as part of Java Serializable contract.
     * 
     * @param out The stream in which the object state is written out.
     * @throws IOException If write fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Only the collection id is written. Chunks, the collection and signals are rebuilt or
        // reloaded lazily after reading.
        out.writeLong(serialVersionUID);
        out.writeObject(_collectionId);
    }

    /**
     * Used as part of Java Serializable contract.
     * 
     * @param in The stream from which the object state is written.
     * @throws IOException If read fails.
     * @throws ClassNotFoundException If a required class is not found.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // This discards the version long that writeObject writes first.
        in.readLong();
        _collectionId = (String) in.readObject();

        // initialize non-transient, non-static fields
        _chunks = new LinkedList<ISignalingPagedChunk>();
        _hasLoadedChunks = new AtomicBoolean(false);
        _chunksLock = new Object();
        // The static _signalFactory must already be injected before an instance is deserialized.
        _chunkMergedSignal = _signalFactory.createSignal();
        _chunkAddedSignal = _signalFactory.createSignal();
        _chunkRemovedSignal = _signalFactory.createSignal();
    }

    /**
     * Add chunk to internal list sorted based on positions of elements.
     * 
     * @param newChunk
     */
    private void addChunkSorted(ISignalingPagedChunk newChunk)
    {
        synchronized (_chunksLock)
        {
            // check if we have this chunk already
            if (getChunksInternal().contains(newChunk))
            {
                return;
            }

            if (!getChunksInternal().isEmpty())
            {
                int index = 0;
                boolean added = false;
                // This assumes newChunk has at least one element. An empty new chunk throws here.
                String newSortValue = newChunk.getElements().getFirst().getSortValue();

                for (ISignalingPagedChunk chunk : getChunksInternal())
                {
                    LinkedList<CollectionElement> elements = chunk.getElements();
                    // Chunks with no elements have no sort key. They are skipped and do not count
                    // toward the insert index.
                    if (elements.isEmpty())
                    {
                        continue;
                    }
                    String currentSortValue = elements.getFirst().getSortValue();
                    // A chunk from the local cache has no sort value. It is passed over, and a new
                    // one goes after the others.
                    if (currentSortValue == null || newSortValue == null)
                    {
                        index++;
                        continue;
                    }
                    // Sort values are compared as strings, not numbers, so "10" sorts before "9".
                    int val = currentSortValue.compareTo(newSortValue);
                    if (val > 0)
                    {
                        DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", index, newChunk);
                        // The chunk is inserted before the first chunk whose first sort value is
                        // greater, which keeps the list in ascending order.
                        getChunksInternal().add(index, newChunk);
                        added = true;
                        break;
                    } else if (val >= 0)
                    {
                        // we already have this chunk.
                        DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
                        // A chunk with an equal first sort value counts as the same. The new chunk
                        // is not stored, but the added signal still fires.
                        added = true;
                        break;
                    }

                    index++;
                }

                if (!added)
                {
                    DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
                    getChunksInternal().add(index, newChunk);
                }
            } else
            {
                DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
                getChunksInternal().add(newChunk);
            }

            _chunkAddedSignal.dispatch(newChunk);
        }
    }

    /**
     * Find if there exists a chunk containing an element whose Article or Collection matches the given target.
     * 
     * @param target The target describing the entity type and name to look for.
     * @return The chunk containing the matching element if found, else null
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target)
    {

        synchronized (_chunksLock)
        {
            Iterator<ISignalingPagedChunk> iterator = getChunksInternal().iterator();
            while (iterator.hasNext())
            {
                ISignalingPagedChunk chunk = iterator.next();
                LinkedList<CollectionElement> list = chunk.getElements();
                Iterator<CollectionElement> elementIterator = list.iterator();

                while (elementIterator.hasNext())
                {
                    CollectionElement element = elementIterator.next();
                    ContentElement<?> content = element.getContentElement();

                    // The name is only compared when the content type matches the target: ARTICLE
                    // matches Article and VIEW matches Collection.
                    if (((target.type == LoadAt.TargetType.ARTICLE && content instanceof Article) 
                            || (target.type == LoadAt.TargetType.VIEW && content instanceof Collection))
                            && content.getName() != null && content.getName().equals(target.name))
                    {
                        return chunk;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Perform the Get Entity operation. The returned entity descriptor can be passed to {@link #createPagedChunk(EntityDescriptor)}.
     * 
     * @param entityPath Get entity path, resolved against the delivery url.
     * @return The parsed entity descriptor.
     * @throws Throwable If anything goes wrong.
     */
    private EntityDescriptor getEntity(String entityPath, LoadAtTarget entityTarget) throws Throwable
    {
        EntityDescriptor entityDesc = null;
        Request request = null;
        URL url = null;

        try
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", entityPath);

            request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(entityPath)).build();
            // The call runs synchronously on the calling thread.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody responseBody = response.body();

            try
            {
                if (response.isSuccessful())
                {
                    // A successful response whose target is neither a collection nor an article
                    // returns null.
                    if (entityTarget.target instanceof LoadAt.CollectionTarget)
                    {
                        entityDesc = _entityParser.parseCollection(responseBody.byteStream());
                    } else if (entityTarget.target instanceof LoadAt.ArticleTarget)
                    {
                        entityDesc = _entityParser.parseArticle(responseBody.byteStream());
                    }
                } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    // A 404 is reported as NOT_FOUND so callers can tell a missing entity from
                    // other HTTP failures.
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed",
                            new IOException(), request != null ? request.url() : url, response.code());
                } else
                {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed",
                            new IOException(), request != null ? request.url() : url, response.code());
                }
            }
            finally
            {
                // The body is closed on every path, including thrown errors, so the connection is
                // released.
                if (responseBody != null)
                {
                    try
                    {
                        responseBody.close();
                    }
                    catch (IOException ex)
                    {
                        // ignore close exceptions...
                    }
                }
            }

        }
        catch (IOException ex)
        {
            throw _exceptionUtils.convertIOException(ex);
        }
        catch (EntityDeliveryServiceParserException ex)
        {
            // This reads request.url() directly. A parse error can only happen after the request
            // was built.
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
                    "EntityDeliveryServiceParserException when parsing a page from a paged collection", ex, request.url(),
                    -1);
        }

        return entityDesc;
    }

    /**
     * Creates a PagedChunk from the given EntityDescriptor of an Article or a Collection.
     * 
     * @param desc EntityDescriptor of an Article or a Collection.
     * @return The new chunk, or {@code null} if the descriptor is neither.
     */
    private ISignalingPagedChunk createPagedChunk(EntityDescriptor desc)
    {
        PagedChunk chunk = null;
        ContentElement contentElement = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        if (desc instanceof CollectionDescriptor)
        {
            // Update the collection's dependencies before creating it.
            try
            {
                // Dependencies are updated before the collection entity is created. A failure is
                // logged and creation goes on anyway.
                _helper.updateDependencies((CollectionDescriptor) desc, false, true);
            }
            catch (Throwable e)
            {
                DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies.");
            }
            contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) desc);
        } else if (desc instanceof ArticleDescriptor)
        {
            contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor) desc);
        } else
        {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid EntityDescriptor");
            return chunk;
        }
        // The element starts with chunk id 0 and index 0. It gets its real chunk id only when it
        // is later merged or re-indexed.
        CollectionElement collectionElement =
                _entityFactory.createCollectionElement(getCollection(), contentElement, 0, // chunkId
                        0, // index
                        desc.sortValue, null);

        try
        {
            // Persist failures are swallowed, so the chunk is still built in memory even if
            // nothing was stored.
            contentElement.persist();
            collectionElement.persist();
        }
        catch (Exception e)
        {

        }

        collectionElementsAdded.add(collectionElement);

        chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // The chunk is sorted into the list before it is persisted.
        addChunkSorted(chunk);

        try
        {
            chunk.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }

        return chunk;
    }

    /**
     * Creates a PagedChunk from local cache for the given LoadAtTarget of an Article or a Collection.
     * 
     * @param loadAtTarget Target naming an Article or a Collection
     * @return PagedChunk
     * @throws Throwable
     */
    private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable
    {
        ContentElement contentElement = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        if (loadAtTarget.target instanceof LoadAt.ArticleTarget)
        {
            // Only the newest stored version of the named entity is used.
            contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
        } else if (loadAtTarget.target instanceof LoadAt.CollectionTarget)
        {
            contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
        } else
        {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s",
                    loadAtTarget.target);
        }

        // Also reached for an unknown target type, so that case is reported as NOT_FOUND.
        if (contentElement == null)
        {
            // Not in cache. Throw an error.
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null,
                    -1);
        }

        // No sort value is set, so addChunkSorted places this chunk after the others.
        CollectionElement collectionElement =
                _entityFactory.createCollectionElement(getCollection(), contentElement, 0, // chunkId
                        0, // index
                        null, // sortValue
                        null);

        try
        {
            collectionElement.persist();
        }
        catch (Exception e)
        {

        }

        collectionElementsAdded.add(collectionElement);

        PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        addChunkSorted(chunk);

        try
        {
            chunk.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }

        return chunk;
    }

}
