/*
 * Models a collection entity that ORMLite stores in the "Collection" table. It is built either
 * from a parsed CollectionDescriptor or by the no-argument constructor when loaded, and its
 * injected services are then set. postConstruct needs those injected fields, so it must run
 * afterwards: it registers the object in the cache, builds the chunk list and resolves the layout.
 * Elements that arrive in the leading chunk are turned into Cards and placed into a CardMatrix by
 * LayoutAlgorithm. updateWith merges later descriptors under the write lock and reports each
 * changed property as a PropertyChange, and filtered views are cached per visibility hash.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.browseview.LayoutAlgorithm;
import com.quaroria.jones.collectionview.controller.LoadAtTarget;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.LayoutCardTemplate;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.ElementsDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LayoutDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.collection.CollectionLoadElementsOperation;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.operation.refresh.CollectionRefreshOperation;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dagger.ObjectGraph;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Collection extends ContentElement<Collection>
{
    /**
     * Shared DAO, created lazily by getDao on its first call and reused after that.
     */
    static Dao<Collection, String> _dao = null;
    /**
     * Monitor returned by getDatabaseLock, so that database work on any Collection goes through
     * one lock.
     */
    public static final Object DATABASE_LOCK = new Object();
    /**
     * Static field set by static injection; getDao needs it to be set before it can create the
     * DAO.
     */
    @Inject static PersistenceManager _persistenceManager;

    @Inject ObjectGraph _applicationGraph;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject SignalFactory _signalFactory;
    @Inject EntityFactory _entityFactory;
    @Inject FileUtils _fileUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject EntitlementService _entitlementService;

    /**
     * Maps the descriptor's openTo string to a constant; toString gives back the same string, so a
     * value survives a parse and print round trip.
     */
    public enum OpenTo
    {
        CONTENT_VIEW("contentView"),
        BROWSE_PAGE("browsePage");

        public final String parseValue;
        private OpenTo(String parseValue)
        { this.parseValue = parseValue; }

        /**
         * Compares the input against each constant's parseValue in turn. A null or unknown string
         * matches none of them, because equals(null) is false, so it is logged as a warning and
         * BROWSE_PAGE is returned. This method never returns null.
         */
        public static OpenTo parse(String parseValue)
        {
            OpenTo[] values = values();

            for(OpenTo value : values)
            {
                if(value.parseValue.equals(parseValue))
                {
                    return value;
                }
            }
            DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);
            return BROWSE_PAGE;
        }

        @Override
        public String toString()
        { return this.parseValue; }
    }

    /**
     * Paged element chunks built by the entity factory; getChunks creates them lazily if
     * postConstruct has not yet done so.
     */
    private CollectionChunks _chunks;

    /**
     * Keeps the part after the first "::::" separator and puts it back behind the Collection
     * prefix; for example "X::::abc" gives "Collection::::abc". A null input gives null. A
     * non-null id must contain the separator, or indexing [1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId)
    {
        String collectionId = null;
        if(filteredCollectionId != null)
        {
            String selfHref = filteredCollectionId.split("::::")[1];
            collectionId = "Collection::::" + selfHref;
        }
        return collectionId;
    }

    /**
     * Foreign column that holds the layout id. When the row is loaded from the database, getLayout
     * replaces the object here with the full Layout.
     */
    @DatabaseField(columnName = "layoutId", foreign = true)
    private Layout _layout;

    @DatabaseField(columnName = "allowDownload")
    private Boolean _allowDownload = null;

    /**
     * The DAO is cached in the static field after the first call, so later calls skip the
     * persistence manager.
     */
    public static Dao<Collection, String> getDao()
        throws SQLException
    {
        if(Collection._dao == null)
        {
            Collection._dao = Collection._persistenceManager.createDao(Collection.class, "Collection");
        }

        return Collection._dao;
    }

    @DatabaseField(columnName = "horizontalNavigation")
    private Boolean _isHorizontalNavigationEnabled = null;

    /**
     * Serialized card grid. A null value means it must be rebuilt, and initializeMatrix, getMatrix
     * and loadCardsIntoMatrix each rebuild it in that case.
     */
    @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE)
    private CardMatrix _matrix = null;

    public enum ReadingPosition
    {
        RESET("reset"),
        RETAIN("retain");

        public final String parseValue;
        private ReadingPosition(String parseValue)
        { this.parseValue = parseValue; }

        /**
         * Works like OpenTo.parse, but an unknown or null value is logged at debug level and maps
         * to RETAIN.
         */
        public static ReadingPosition parse(String parseValue)
        {
            ReadingPosition[] values = values();

            for(ReadingPosition value : values)
            {
                if(value.parseValue.equals(parseValue))
                {
                    return value;
                }
            }
            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);
            return RETAIN;
        }

        @Override
        public String toString()
        { return this.parseValue; }
    }

    @DatabaseField(columnName = "readingPosition")
    private ReadingPosition _readingPosition = null;

    @DatabaseField(columnName = "findElementHref")
    private String _findElementHref = null;

    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _backgroundHref = null;

    /**
     * Number of opens, incremented by incrementViewCount under the write lock.
     */
    @DatabaseField(columnName = "openCount")
    private int _openCount = 0;

    /**
     * Serialized map, copied from the descriptor's restrictedCollectionMap and returned as is by
     * getRestrictedContentMetadataMap.
     */
    @DatabaseField(columnName = "restrictedContentMetadataMap", dataType = DataType.SERIALIZABLE)
    protected HashMap<String, String> _restrictedContentMetadataMap = null;

    @DatabaseField(columnName = "isIssue")
    protected Boolean _isIssue = null;

    //Map(visibilityHash->filteredCollection)
    private Map<String, FilteredCollection> _filteredCollection = new HashMap<>();

    /**
     * False only after the no-argument constructor has run. It marks that the _layout loaded from
     * the database may be an id-only reference that getLayout must still reload.
     */
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

    /**
     * Guards the build of _matrix in initializeMatrix, so that concurrent callers create the grid
     * once.
     */
    private Object _matrixLock = new Object();

    /**
     * Both handlers are kept in fields so createElementAddedSignal attaches them only once, and so
     * the elements handler can later be moved to another chunk.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;

    /**
     * Taken from the descriptor and consumed in postConstruct, which turns them into a layout and
     * a paged chunk through the injected factory and parser.
     */
    private LinkDescriptor _layoutLink = null; //not persisted
    private ElementsDescriptor _elementsDescriptor = null; //not persisted
    private LayoutDescriptor _layoutDescriptor = null; //not persisted

    /**
     * Search results are transient: persist skips them, and refresh starts a search refresh for
     * them instead of a collection refresh.
     */
    private boolean _isSearch = false; //Not Persisted
    private String _searchKeyword = null; // Not Persisted

    public Collection()
    {

    }

    public Collection(CollectionDescriptor desc)
    {
        super(desc);
        // A missing horizontalNavigation value defaults to true. The layout comes from this
        // descriptor, so the flag is set to true to stop getLayout from querying the database for
        // it.
        _isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
        _searchKeyword = desc.searchKeyword;
        _allowDownload = desc.allowDownload;
        _openTo = OpenTo.parse(desc.openTo);
        _readingPosition = ReadingPosition.parse(desc.readingPosition);
        _isHorizontalNavigationEnabled = (desc.horizontalNavigation == null) || desc.horizontalNavigation;
        _hasLoadedLayout.set(true);
        _layoutDescriptor = desc.layout;

        if(desc.elements != null)
        {
            this._elementsDescriptor = desc.elements; //Hold on to the descriptor until postConstruct
        }

        // Only the findElement, background, layout and browsePage links are used, and each one is
        // optional.
        if(desc.links != null)
        {
            Map<String, LinkDescriptor> links = desc.links;
            if(links.containsKey("findElement"))
            {
                this._findElementHref = links.get("findElement").href;
            }
            if(links.containsKey("background"))
            {
                this._backgroundHref = new DynamicSizedImageHref(links.get("background"));
            }
            if(links.containsKey("layout"))
            {
                _layoutLink = links.get("layout"); //Hold on to the link until postConstruct
            }
            // The browsePage link is used only when the superclass constructor left
            // _latestVersionHref unset.
            if((_latestVersionHref == null) && desc.links.containsKey("browsePage"))
            {
                _latestVersionHref = desc.links.get("browsePage").href;
            }
        }

        _restrictedContentMetadataMap = desc.restrictedCollectionMap;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        try
        {
            ((ModelObjectCache) Collection.getDao().getObjectCache()).silentPut(Collection.class, getId(), this);
        }
        catch(SQLException e)
        { DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache"); }

        this._chunks = _entityFactory.createCollectionChunks(this);
        // A full, non-shell layout descriptor takes priority; if there is none, the layout link is
        // parsed into a descriptor. A layout already present in memory is left alone.
        if(_layout == null) //If it is not cached in memory
        {
            if((_layoutDescriptor != null) && !_layoutDescriptor.isShell)
            { replaceLayout(_entityFactory.getOrCreateLayout(_layoutDescriptor)); }
            else if(_layoutLink != null)
            { replaceLayout(_entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink))); }
        }

        // The initial elements become the first paged chunk before the handlers are attached, so
        // that createElementAddedSignal can find a leading chunk.
        if((_elementsDescriptor != null) && (_elementsDescriptor.elements != null))
        {
            this._chunks.createPagedChunk(_elementsDescriptor);
        }
        createElementAddedSignal();
    }

    /**
     * Runs only for non-shell collections. The null checks make repeated calls harmless: each
     * handler is created and subscribed at most once. New elements in the leading chunk feed
     * loadCardsIntoMatrix, and chunk merges move that subscription through
     * updateElementsAddedSignalToNewChunk.
     */
    protected void createElementAddedSignal()
    {
        if(!this.isShell())
        {
            if(_elementsAddedHandler == null && getLeadingChunk() != null)
            {
                _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
                {
                    @Override
                    public void onDispatch(ChunkElementsAddedData data)
                    { loadCardsIntoMatrix(data); }
                };
                getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
            }
            if(_chunkMergedHandler == null && getChunks() != null)
            {
                _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>()
                {
                    @Override
                    public void onDispatch(PropertyChange<IChunkList> change)
                    { updateElementsAddedSignalToNewChunk(change); }
                };
                getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
            }
        }
    }

    @Override
    public String getType()
    { return "Collection"; }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
    {
        if(!(desc instanceof CollectionDescriptor))
        { throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection"); }
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor) desc;
        // The write lock is taken before the superclass merge. If that merge throws, the lock is
        // released here and the error is rethrown, because the finally block below only covers the
        // second try.
        this._writeLock.lock();
        final List<PropertyChange<Collection>> changes;
        try
        { changes = super.updateWith(key, caller, desc, suppressChangeSignal); }
        catch (RuntimeException | Error e)
        {
            this._writeLock.unlock();
            throw e;
        }
        try
        {
            // Each property follows the same pattern: a missing value is skipped, otherwise the
            // new value is compared with the current one, and on a change the old and new values
            // are recorded before the field is assigned.
            if(collectionDescriptor.openTo != null)
            {
                OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);
                if((newValue != null) && (!newValue.equals(this._openTo)))
                {
                    changes.add(new PropertyChange<Collection>(this, "openTo", this._openTo, newValue, caller));
                    this._openTo = newValue;
                }
            }

            if((collectionDescriptor.allowDownload != null) && (this._allowDownload != collectionDescriptor.allowDownload))
            {
                changes.add(new PropertyChange<Collection>(this, "allowDownload", this._allowDownload, collectionDescriptor.allowDownload, caller));
                this._allowDownload = collectionDescriptor.allowDownload;
            }

            if(collectionDescriptor.horizontalNavigation != null)
            {
                boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation;
                if(newIsHorizontalNavEnabled != this._isHorizontalNavigationEnabled.booleanValue())
                {
                    changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", this._isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, caller));
                    this._isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
                }
            }

            if(collectionDescriptor.readingPosition != null)
            {
                ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);
                if((newValue != null) && (!newValue.equals(this._readingPosition)))
                {
                    changes.add(new PropertyChange<Collection>(this, "readingPosition", this._readingPosition, newValue, caller));
                    this._readingPosition = newValue;
                }
            }

            // A layout from a full descriptor is compared with equals. A layout from a link,
            // below, is compared by reference.
            if(collectionDescriptor.layout != null)
            {
                Layout newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
                if((newLayout == null) || (newLayout.equals(this._layout)))
                {}
                else
                {
                    changes.add(new PropertyChange<Collection>(this, "layoutId", this._layout, newLayout, caller));
                    replaceLayout(newLayout);
                }
            }

            // New elements are added as a paged chunk and are not reported as a PropertyChange.
            if(collectionDescriptor.elements != null)
            {
                this._chunks.createPagedChunk(collectionDescriptor.elements);
            }

           if(collectionDescriptor.links != null)
           {
               Map<String, LinkDescriptor> links = collectionDescriptor.links;
               if(links.containsKey("findElement"))
               {
                   String newValue = links.get("findElement").href;
                   if(!newValue.equals(this._findElementHref))
                   {
                       changes.add(new PropertyChange<Collection>(this, "findElementHref", this._findElementHref, newValue, caller));
                       this._findElementHref = newValue;
                   }
               }
               if(links.containsKey("background"))
               {
                   DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));
                   if(!newValue.equals(this._backgroundHref))
                   {
                       changes.add(new PropertyChange<Collection>(this, "backgroundHref", this._backgroundHref, newValue, caller));
                       this._backgroundHref = newValue;
                   }
               }
               if(links.containsKey("layout"))
               {
                   LayoutDescriptor layoutDescriptor = _entityParser.linkToLayoutDescriptor(links.get("layout"));
                   Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
                   if(newLayout != this._layout)
                   {
                       changes.add(new PropertyChange<Collection>(this, "layoutId", this._layout, newLayout, caller));
                       replaceLayout(newLayout);
                   }
               }
           }
           // Any recorded change marks the object as not persisted. It also builds the matrix if
           // none exists yet, which can happen now that a layout or elements have arrived.
           if(!changes.isEmpty())
           {
               this._persisted.set(false);
               if(this._matrix == null)
               { this.initializeMatrix(); }
           }
           // Unless suppressed, the signal is sent even when the list is empty, and it is sent
           // while the write lock is still held.
           if(!suppressChangeSignal)
           {
               _changedSignal.dispatch(changes);
           }
        }
        finally
        { this._writeLock.unlock(); }
        return changes;
    }

    /**
     * The matrix was built with the layout's cellsPerRow as its width, so a change to that
     * property clears it, and the next getMatrix call rebuilds it. Other layout changes keep the
     * matrix.
     */
    private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Layout>> changes)
        {
            for(PropertyChange<Layout> change : changes)
            {
                if("cellsPerRow".equals(change.getPropertyName()))
                {
                    _matrix = null; //invalidate the cardMatrix
                }
            }
        }
    };

    /**
     * Any invalidation of the layout clears the matrix, without checking which properties changed.
     */
    private Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            _matrix = null; //invalidate the cardMatrix
        }
    };

    /**
     * The persisted openTo value. It is set by the descriptor constructor through OpenTo.parse and
     * changed by updateWith.
     */
    @DatabaseField(columnName = "openTo")
    private OpenTo _openTo;

    @Override
    public EntityRefreshOperation refresh()
    {
        synchronized(_refreshLock)
        {
            Operation op = this.getCurrentStateChangingOperation();
            if(op instanceof CollectionRefreshOperation)
            {
                return (CollectionRefreshOperation) op;
            }
            else
            {
                if(isSearch())
                { op = _operationFactory.createSearchRefreshOperation(this); }
                else
                { op = _operationFactory.createCollectionRefreshOperation(this); }

                try
                { op.start(_executor); }
                catch(Operation.DoubleStartException e)
                { DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException"); }
                return (EntityRefreshOperation) op;
            }
        }
    }

    /**
     * Returns null when there are no chunks.
     */
    public ISignalingPagedChunk getLeadingChunk()
    { return getChunks() == null? null : getChunks().getLeadingChunk(); }

    /**
     * Builds the grid only when it is missing and both a leading chunk and a layout exist;
     * otherwise _matrix stays null. The leading chunk's current elements are replayed as a BACK
     * addition, and a "cardMatrix" change from null is dispatched. _matrix is assigned before
     * loadCardsIntoMatrix runs, so that its null check does not start initialization again.
     */
    public void initializeMatrix()
    {
        synchronized(_matrixLock)
        {
            if(_matrix == null)
            {
                ISignalingPagedChunk leadingChunk = getLeadingChunk();
                if((leadingChunk != null) && (this.getLayout() != null))
                {
                    _matrix = new CardMatrix(this.getLayout().getCellsPerRow());

                    LinkedList<CollectionElement> elements = leadingChunk.getElements();
                    if(elements != null)
                    {
                        ChunkElementsAddedData addedData = new ChunkElementsAddedData(leadingChunk, elements, ChunkElementsAddedData.LocationAdded.BACK);
                        loadCardsIntoMatrix(addedData);
                    }

                    this._changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, this._matrix));
                }
                // Runs even when no matrix could be built, so that the handlers get attached once
                // a leading chunk exists.
                createElementAddedSignal();
            }
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json)
        throws EntityDeliveryServiceParserException
    { return _entityParser.parseCollection(json); }

    /**
     * If a load-more operation is already current, it is returned. Otherwise the factory creates a
     * new one and starts it on the executor. When the factory returns null, null is returned and
     * nothing is started.
     */
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
    {
        Operation op = this.getCurrentStateChangingOperation();
        if(op instanceof CollectionLoadMoreElementsOperation)
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
            return (CollectionLoadMoreElementsOperation) op;
        }
        else
        {
            op = _operationFactory.createCollectionLoadMoreElementsOperation(elements, option);
            if(op != null)
            {
                try
                { op.start(_executor); }
                catch(Operation.DoubleStartException e)
                { DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException"); }
            }
            return (CollectionLoadMoreElementsOperation) op;
        }
    }

    /**
     * Moves the elements-added handler onto the merged chunk only when it became the leading
     * chunk, adding it there before removing it from the old one. It synchronizes on the handler;
     * when the handler does not exist yet, it is created on the current leading chunk instead.
     */
    private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> change)
    {
        if(_elementsAddedHandler == null)
        {
            createElementAddedSignal();
            return;
        }
        synchronized(_elementsAddedHandler)
        {
            // Both values of the merge change are expected to be paged chunks. The handler moves
            // only when the merged chunk is the same object as the current leading chunk.
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
            ISignalingPagedChunk leadingChunk = this.getLeadingChunk();
            DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s", oldChunk, newChunk, leadingChunk);
            if(newChunk == leadingChunk)
            {
                newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            }
        }
    }

    /**
     * Only additions to the leading chunk are used. The chunk must now hold more elements than the
     * matrix holds cards: for example, with 20 cards and a chunk of 20 elements nothing happens,
     * while 25 elements lead to a load.
     */
    private void loadCardsIntoMatrix(ChunkElementsAddedData addedData)
    {
        if(_matrix == null)
        { this.initializeMatrix(); }
        // initializeMatrix leaves _matrix null while there is no leading chunk or layout; there is
        // nothing to load then.
        if(_matrix == null)
        { return; }
        synchronized(_matrix)
        {
            if(addedData.chunk == this.getLeadingChunk())
            {
                List<CollectionElement> chunkElements = addedData.chunk.getElements();
                if(chunkElements.size() <= this._matrix.getCount())
                {DpsLog.w(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"", this.getName());}
                else
                {
                    List<CollectionElement> itemsToAdd;
                    // Elements added at the FRONT shift every position, so the matrix is cleared
                    // and the whole chunk is laid out again. Elements added at the BACK are
                    // appended one by one.
                    if(addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT))
                    {
                        this._matrix.clear();
                        itemsToAdd = addedData.chunk.getElements();
                    }
                    else
                    { itemsToAdd = addedData.elementsAdded; }

                    List<Card> cards = new ArrayList<Card>();
                    for(CollectionElement element : itemsToAdd)
                    {
                        boolean shouldShow = true;
                        ContentElement<?> content = element.getContentElement();
                        CardTemplate template = element.getCardTemplate();
                        Collection parent = element.getCollection();
                        Layout layout = parent != null ? parent.getLayout() : null;
                        // Articles are shown unless they are hidden from the browse page; search
                        // collections show every article. Any other content is shown only when its
                        // card template belongs to its parent collection's layout. Elements that
                        // fail these checks are logged and skipped.
                        if(content instanceof Article)
                        {
                            shouldShow = this.isSearch() || (!((Article) content).hideFromBrowsePage());
                        }
                        else if(template != null && layout != null && layout.hasTemplate(template))
                        { shouldShow = true; }
                        else
                        {
                            shouldShow = false;
                            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
                        }
                        if(shouldShow)
                        { cards.add(new Card(element)); }
                    }
                    DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".", cards.size(), this.getName());

                    // Only a non-empty batch changes the grid, marks the object as not persisted
                    // and schedules a background save.
                    if(cards.size() > 0)
                    {
                        LayoutAlgorithm.apply(this._matrix, cards, null);
                        _persisted.set(false);
                        backgroundPersist();
                    }
                }
            }
        }
    }

    /**
     * Works the same way as loadMoreElements: an operation that is already current is reused, a
     * null from the factory is returned as null, and the target collection is passed to the
     * factory explicitly.
     */
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget)
    {
        Operation op = this.getCurrentStateChangingOperation();
        if(op instanceof CollectionLoadElementsOperation)
        {
            DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
            return (CollectionLoadElementsOperation) op;
        }
        else
        {
            op = _operationFactory.createCollectionLoadElementsOperation(collection, loadAtTarget);
            if(op != null)
            {
                try
                { op.start(_executor); }
                catch(Operation.DoubleStartException e)
                { DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException"); }
            }
            return (CollectionLoadElementsOperation) op;
        }
    }

    /**
     * Loads on the calling thread through the chunk list; any failure is passed on to the caller
     * as a Throwable.
     */
    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable
    {
        this.getChunks().loadAt(loadAtTarget);
    }

    /**
     * Replaces the chunk list with a new one that holds only the given elements, dropping any
     * chunks loaded before.
     */
    public void setSideloadedCollectionElements(List<CollectionElement> elements)
    {
        this._chunks = _entityFactory.createCollectionChunks(this);
        this._chunks.createPagedChunk(elements);
    }

    /**
     * Creates the chunk list on first use, so callers that reach it before postConstruct still get
     * a list.
     */
    public IChunkList getChunks()
    {
        this._readLock.lock();
        try
        {
            if(this._chunks == null)
            { this._chunks = _entityFactory.createCollectionChunks(this); }
            return this._chunks;
        }
        finally
        { this._readLock.unlock(); }
    }

    /**
     * Builds the matrix when it is missing, so the result is null only if initializeMatrix could
     * not build it.
     */
    public CardMatrix getMatrix()
    {
        this._readLock.lock();
        try
        {
            if(this._matrix == null)
            { initializeMatrix(); }
            return this._matrix;
        }
        finally
        { this._readLock.unlock(); }
    }

    public OpenTo getOpenTo()
    {
        this._readLock.lock();
        try
        { return this._openTo; }
        finally
        { this._readLock.unlock(); }
    }

    /**
     * A null allowDownload value counts as not pinnable.
     */
    public boolean isPinnable()
    {
        this._readLock.lock();
        try
        { return ((this._allowDownload != null) && this._allowDownload); }
        finally
        { this._readLock.unlock(); }
    }

    public boolean isHorizontalNavigationEnabled()
    {
        this._readLock.lock();
        try
        { return this._isHorizontalNavigationEnabled; }
        finally
        { this._readLock.unlock(); }
    }

    public ReadingPosition getReadingPosition()
    {
        this._readLock.lock();
        try
        { return this._readingPosition; }
        finally
        { this._readLock.unlock(); }
    }

    public String getFindElementHref()
    {
        this._readLock.lock();
        try
        { return this._findElementHref; }
        finally
        { this._readLock.unlock(); }
    }

    public DynamicSizedImageHref getDynamicBackgroundHref()
    {
        this._readLock.lock();
        try
        { return this._backgroundHref; }
        finally
        { this._readLock.unlock(); }
    }

    /**
     * Returns the default href of the dynamic image, or null when there is no background.
     */
    public String getBackgroundHref()
    {
        this._readLock.lock();
        try
        { return this._backgroundHref == null ? null : this._backgroundHref.getDefaultHref(); }
        finally
        { this._readLock.unlock(); }
    }

    /**
     * The first call after a database load reloads the full Layout row by id under Layout's lock
     * and subscribes both handlers to it. getAndSet lets only one call attempt this, and a
     * SQLException is logged and leaves the id-only reference in place with no retry.
     */
    public Layout getLayout()
    {
        if(!this._hasLoadedLayout.getAndSet(true) && this._layout != null)
        {
            try
            {
                synchronized(Layout.DATABASE_LOCK)
                { this._layout = Layout.getDao().queryForId(this._layout.getId()); }
                this._layout.getChangedSignal().add(this._layoutChangeHandler);
                this._layout.getInvalidateSignal().add(this._layoutInvalidateHandler);
            }
            catch(SQLException e)
            { DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference"); }
        }
        this._readLock.lock();
        try
        { return this._layout; }
        finally
        { this._readLock.unlock(); }
    }

    /**
     * The old layout's handlers are removed only when it was fully loaded, because the handlers
     * are subscribed only at that point. Setting the flag to true keeps getLayout from later
     * replacing the new layout with a database copy. A null layout clears the field.
     */
    private void replaceLayout(Layout newLayout)
    {
        if((this._layout != null) && this._hasLoadedLayout.get())
        {
            this._layout.getChangedSignal().remove(this._layoutChangeHandler);
            this._layout.getInvalidateSignal().remove(this._layoutInvalidateHandler);
        }
        this._hasLoadedLayout.set(true);
        this._layout = newLayout;
        if(newLayout != null)
        {
            newLayout.getChangedSignal().add(this._layoutChangeHandler);
            newLayout.getInvalidateSignal().add(this._layoutInvalidateHandler);
        }
    }

    /**
     * A null value counts as false.
     */
    public boolean isIssue()
    {
        this._readLock.lock();
        try
        { return this._isIssue == null ? false : this._isIssue; }
        finally
        { this._readLock.unlock(); }
    }

    /**
     * True only when every card template in the layout reports that it is distilled for the
     * current matrix and the current device orientation. A layout with no templates therefore
     * counts as distilled. This reads _matrix directly, so a missing grid gives false instead of
     * starting a build.
     */
    public boolean isDistilled()
    {
        boolean distilled = false;
        //Only can be distilled if it is not a shell, has a matrix and has a loaded, non-shell layout
        if((!this.isShell()) && (this._matrix != null) && (this.getLayout() != null) && (!this.getLayout().isShell()))
        {
            distilled = true;
            for(LayoutCardTemplate layoutTemplate : this.getLayout().getCardTemplates())
            {
                if((layoutTemplate.getCardTemplate().hasDistilled(this._matrix, _deviceUtils.getCurrentOrientation())))
                { continue; }
                distilled = false;
                break;
            }
        }
        return distilled;
    }

    public boolean isSearch()
    { return this._isSearch; }

    public String getSearchKeyword()
    { return this._searchKeyword; }

    public HashMap<String, String> getRestrictedContentMetadataMap()
    { return this._restrictedContentMetadataMap; }

    @Override
    protected Dao<Collection, String> getInternalDao()
        throws SQLException
    { return Collection.getDao(); }

    @Override
    protected Object getDatabaseLock()
    { return Collection.DATABASE_LOCK; }

    /**
     * Returns the count after the increment; for example, 3 becomes 4 and 4 is returned.
     */
    public int incrementViewCount()
    {
        this._writeLock.lock();
        try
        {
            this._openCount++;
        }
        finally
        { this._writeLock.unlock(); }
        return this._openCount;
    }

    /**
     * A null hash maps to "NO_HASH", the same key getOrCreateFilteredCollection uses for data
     * without a hash.
     */
    public boolean hasFilteredCollection(String hash)
    {
        this._readLock.lock();
        try
        { return this._filteredCollection.containsKey(hash == null ? "NO_HASH" : hash); }
        finally
        { this._readLock.unlock(); }
    }

    /**
     * Loads the stored data for this id under the FilteredCollectionData lock. A SQLException is
     * logged, and the lookup goes on with null data, which maps to the "NO_HASH" entry. A null id
     * gives null. The read lock is taken before the branch and released on every path.
     */
    public FilteredCollection getOrCreateFilteredCollection(String id)
    {
        FilteredCollection orCreateFilteredCollection;
        this._readLock.lock();
        if(id != null)
        {
            FilteredCollectionData data = null;
            try
            {
                synchronized(FilteredCollectionData.DATABASE_LOCK)
                {
                    try
                    { data = FilteredCollectionData.getDao().queryForId(id); }
                    catch(SQLException e)
                    { DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database"); }
                }
                orCreateFilteredCollection = getOrCreateFilteredCollection(data);
            }
            finally
            { this._readLock.unlock(); }
        }
        else
        {
            orCreateFilteredCollection = null;
            this._readLock.unlock();
        }
        return orCreateFilteredCollection;
    }

    /**
     * The entity factory finds or creates the data for this descriptor, and it is then resolved
     * through the shared cache by visibility hash. A null descriptor gives null.
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc)
    {
        FilteredCollection orCreateFilteredCollection;
        this._readLock.lock();
        if(desc != null)
        {
            try
            {
                FilteredCollectionData data = _entityFactory.getOrCreateFilteredCollectionData(desc);
                orCreateFilteredCollection = getOrCreateFilteredCollection(data);
            }
            finally
            {
                this._readLock.unlock();
            }
        }
        else
        {
            orCreateFilteredCollection = null;
            this._readLock.unlock();
        }

        return orCreateFilteredCollection;
    }

    /**
     * The map's monitor makes the lookup and insert one step, so concurrent callers with the same
     * hash get the same instance: two calls with hash "h1" both return the object created by the
     * first call. Null data, or data without a hash, is stored under "NO_HASH".
     */
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data)
    {
        FilteredCollection fc = null;
        this._readLock.lock();
        try
        {
            synchronized(this._filteredCollection)
            {
                String visibilityHashKey = "NO_HASH";

                if((data != null) && (data.getVisibilityHash() != null))
                { visibilityHashKey = data.getVisibilityHash(); }

                fc = this._filteredCollection.get(visibilityHashKey);
                if(fc == null)
                {
                    fc = _entityFactory.createFilteredCollection(this, data);
                    this._filteredCollection.put(visibilityHashKey, fc);
                }
            }
        }
        finally
        { this._readLock.unlock(); }
        return fc;
    }

    @Override
    public void persist()
        throws SQLException
    {
        if(!this._isSearch)
        { super.persist(); }
    }

    /**
     * An entitlement is returned only when the service finds one for this collection's product ids
     * and it reports isEntitlement; otherwise the result is null.
     */
    public Entitlement getEntitlement()
    {
        Entitlement entitlement = this._entitlementService.getExistingEntitlement(this.getProductIds(), true);
        return ((entitlement != null) && entitlement.isEntitlement()) ? entitlement : null;
    }
}
