/*
 * Presents a filtered view of another paged chunk. An element is hidden only when its entity id
 * maps to false in the visibility map; every other element passes through. Filtering is lazy: the
 * first size or element query copies the underlying chunk's elements through the filter. Elements
 * added later arrive through the underlying chunk's added signal, are filtered, stored at the
 * front or back, and are re-dispatched on this chunk's own signal. Two lists are kept in step: all
 * shown elements, and the viewable subset of them. Paging, operations, key checks and load
 * requests are passed straight to the underlying chunk.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilteredPagedChunk implements ISignalingPagedChunk {
    private final ISignalingPagedChunk _unfilteredChunk;
    /**
     * Maps entity id to visibility. A null map shows every element, and an id missing from the map
     * is shown as well.
     */
    private final Map<String,Boolean> _visibilityMap;
    /**
     * Becomes true on the first filterChunk call and never goes back to false; until then the
     * added handler empties the lists after each dispatch.
     */
    private boolean _hasFiltered = false;
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;

    /**
     * Every element that passed the filter, in chunk order; when both list locks are needed, this
     * list's lock is taken first.
     */
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();
    /**
     * Viewable subset of the list above, in the same order; when both locks are held, this one is
     * taken second.
     */
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();

    public FilteredPagedChunk(ISignalingPagedChunk chunk, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        _unfilteredChunk = chunk;
        _visibilityMap = visibilityMap;
        _elementsAddedSignal = signalFactory.createSignal();
        // The handler field is already set here, because instance field initializers run before
        // the constructor body wherever they appear in the class.
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
    }

    /**
     * Copies the underlying elements at most once: the flag is checked and set under both list
     * locks, so concurrent callers cannot both run the copy.
     */
    private void filterChunk() {
        synchronized (_filteredElements) {
            synchronized (_filteredViewableElements) {
                // Elements that arrive by signal before this first pass are not kept in the lists;
                // this pass reads them from the underlying chunk with all the others.
                if (!_hasFiltered) {
                    _hasFiltered = true;

                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }

    }

    /**
     * Called only from the handler, which already holds both list locks. It routes a batch by
     * where it landed in the underlying chunk and wraps the survivors in new event data built with
     * this chunk, keeping the same location.
     */
    private ChunkElementsAddedData addElements(ChunkElementsAddedData addedData) {
        List<CollectionElement> filteredElements;

        if (addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT) {
            filteredElements = addElementsToFront(addedData.elementsAdded);
        } else {
            filteredElements = addElementsToBack(addedData.elementsAdded);
        }

        return new ChunkElementsAddedData(this, filteredElements, addedData.locationAdded);
    }

    /**
     * Walks the batch from its end and inserts each survivor at index 0, which keeps batch order.
     * For A, B, C with B hidden, C goes in first and then A ahead of it, giving A, C in front of
     * the old contents.
     */
    private List<CollectionElement> addElementsToFront(List<CollectionElement> elements) {
        final List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        for (int i = elements.size() - 1; i >= 0; i--) {
            final CollectionElement element = elements.get(i);
            final String entityId = element.getContentElement().getEntityId();

            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId)
                    || _visibilityMap.get(entityId)) {
                filteredElements.add(0, element);
                _filteredElements.add(0, element);

                if (element.isViewable()) {
                    _filteredViewableElements.add(0, element);
                }
            }
        }

        return filteredElements;
    }

    /**
     * Appends survivors in batch order; the returned list holds only this batch, while the two
     * member lists keep accumulating.
     */
    private List<CollectionElement> addElementsToBack(List<CollectionElement> elements) {
        final List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        for (final CollectionElement element : elements) {
            final String entityId = element.getContentElement().getEntityId();

            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId)
                    || _visibilityMap.get(entityId)) {
                filteredElements.add(element);
                _filteredElements.add(element);

                if (element.isViewable()) {
                    _filteredViewableElements.add(element);
                }
            }
        }

        return filteredElements;
    }

    /** Filters elements added to the underlying chunk and re-dispatches them through this chunk's signal. */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>(){
        @Override
        public void onDispatch( ChunkElementsAddedData addedData ) {
            // Uses the same lock order as filterChunk, so the two paths never each hold one lock
            // while waiting for the other.
            synchronized (_filteredElements) {
                synchronized (_filteredViewableElements) {
                    // Filtering runs even before the first pass, so listeners always receive a
                    // filtered batch.
                    final ChunkElementsAddedData filteredData = addElements(addedData);

                    // Undoes the additions just made, so the lists stay empty until the first pass
                    // fills them.
                    if (!_hasFiltered) {
                        _filteredElements.clear();
                        _filteredViewableElements.clear();
                    }

                    // Listeners run while both locks are held; Java monitors are reentrant, so a
                    // listener on this thread can still query this chunk.
                    _elementsAddedSignal.dispatch(filteredData);
                }
            }
        }
    };

    /**
     * This method and the next three forward to the underlying chunk unchanged.
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() { return _unfilteredChunk.getCurrentStateChangingOperation(); }

    @Override
    public void registerOperation(Operation<?> op) { _unfilteredChunk.registerOperation(op); }

    @Override
    public void operationComplete(Operation<?> op) { _unfilteredChunk.operationComplete(op); }

    @Override
    public boolean validateKey(ModificationKey key) { return _unfilteredChunk.validateKey(key); }

    /**
     * Answers for the underlying chunk, so it can be false even when the filter hides every
     * element.
     */
    @Override
    public boolean isEmpty() {
        return _unfilteredChunk.isEmpty();
    }

    @Override
    public boolean isComplete() {
        return _unfilteredChunk.isComplete();
    }

    /**
     * Once the underlying chunk is complete, the exact filtered count is known; before that it
     * reports the underlying total, which still counts hidden elements.
     */
    @Override
    public int totalSize() {
        filterChunk();

        int size;

        if (isComplete()) {
            synchronized (_filteredElements) {
                size = _filteredElements.size();
            }
        } else {
            size = _unfilteredChunk.totalSize();
        }

        return size;
    }

    @Override
    public int pageSize() { return _unfilteredChunk.pageSize(); }

    @Override
    public int currentSize() {
        filterChunk();
        synchronized (_filteredElements) {
            return _filteredElements.size();
        }
    }

    @Override
    public int currentViewableSize() {
        filterChunk();
        synchronized (_filteredViewableElements) {
            return _filteredViewableElements.size();
        }
    }

    @Override
    public void loadMore(ModificationKey key, LoadMoreOption loadOption) throws DistributionException {
        _unfilteredChunk.loadMore( key, loadOption );
    }

    @Override
    public int getId() { return _unfilteredChunk.getId(); }

    @Override
    public CollectionElement getViewableElement(int index) {
        filterChunk();
        // Indexes into the viewable subset, not into all shown elements; an index outside that
        // subset throws from the list.
        return _filteredViewableElements.get(index);
    }

    @Override
    public LinkedList<CollectionElement> getElements() {
        filterChunk();
        synchronized (_filteredElements) {
            // Returns a copy, so callers can iterate it while new batches arrive.
            return new LinkedList<CollectionElement>(_filteredElements);
        }
    }

    /**
     * Same as getElements, which already returns a fresh copy.
     */
    @Override
    public List<CollectionElement> getElementsClone() {
        return getElements();
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        filterChunk();
        synchronized (_filteredViewableElements) {
            return new LinkedList<CollectionElement>(_filteredViewableElements);
        }
    }

    /**
     * Carries only filtered batches, each built with this chunk.
     */
    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public String getPrevPage() {
        return _unfilteredChunk.getPrevPage();
    }

    @Override
    public String getNextPage() {
        return _unfilteredChunk.getNextPage();
    }

    @Override
    public String toString() { return "[" + getClass().getSimpleName() + ":" + this.hashCode() + ", unfilteredChunk=" + _unfilteredChunk + "]"; }
}
