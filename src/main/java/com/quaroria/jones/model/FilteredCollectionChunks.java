/*
 * Presents a source chunk list as a list of FilteredPagedChunk wrappers that all share one
 * visibility map. The wrappers are built lazily: the first read, or the first add or remove
 * signal, wraps every chunk the source has at that point. After that the source's added, removed
 * and merged signals keep the id maps and the list in step and are re-dispatched with wrapper
 * chunks. All changes to the maps and the list happen while holding the `_filteredChunks` monitor.
 * Reads go through `filterChunks` first.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.collectionview.controller.LoadAtTarget;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilteredCollectionChunks implements IChunkList {
    /**
     * Source list. Reads, loadAt and merges are delegated to it, and the constructor subscribes to
     * its three signals.
     */
    private final IChunkList _unfilteredList;
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory _signalFactory;
    /**
     * Keyed by the wrapper's getId() on insert but looked up by the source chunk's getId()
     * everywhere else.
     */
    private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<>();
    /**
     * Filled and emptied together with `_filteredChunkIdMap`, so both hold the same ids.
     */
    private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<>();
    /**
     * Wrappers in the order they were added. The list object is also the monitor that guards both
     * maps and itself.
     */
    private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<>();
    /**
     * Volatile because `filterChunks` reads it before taking the lock, possibly on another thread.
     */
    private volatile boolean _hasFiltered = false;

    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

    /**
     * Wraps a chunk the source has added and re-dispatches the wrapper. An id that is already
     * wrapped is skipped with no dispatch. `addNewChunk` checks again under the lock, because this
     * first check holds no lock.
     */
    private Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk chunk) {
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                ISignalingPagedChunk filteredChunk = addNewChunk(chunk);
                _chunkAddedSignal.dispatch(filteredChunk);
            }
        }
    };

    /**
     * Re-dispatches the removed wrapper only for ids that are wrapped, so `removeChunk` never
     * returns null on this path.
     */
    private Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk chunk) {
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                ISignalingPagedChunk filteredChunk = removeChunk(chunk);
                _chunkRemovedSignal.dispatch(filteredChunk);
            }
        }
    };

    /**
     * Maps the source's old and new chunks to their wrappers. Either one is null, after logging,
     * if that id was never wrapped.
     */
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {
            ISignalingPagedChunk removedChunk = (ISignalingPagedChunk) data.getOldValue();
            ISignalingPagedChunk updatedChunk = (ISignalingPagedChunk) data.getNewValue();
            FilteredPagedChunk oldValue = getChunk(removedChunk);
            FilteredPagedChunk newValue = getChunk(updatedChunk);

            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(FilteredCollectionChunks.this, "chunkMerge", oldValue, newValue, FilteredCollectionChunks.this));
        }
    };

    /**
     * No wrapping happens here. The first read or signal does it.
     */
    public FilteredCollectionChunks(IChunkList chunks, Map<String,Boolean> visibilityMap, SignalFactory signalFactory) {
        _unfilteredList = chunks;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;
        _chunkMergedSignal = signalFactory.createSignal();
        _chunkAddedSignal = signalFactory.createSignal();
        _chunkRemovedSignal = signalFactory.createSignal();

        // Subscribing before any wrapping means the first added signal starts the initial wrap. If
        // the source list already contains the new chunk, say id 7, the initial wrap adds 7. The
        // later check then finds it, logs a warning and returns the existing wrapper.
        _unfilteredList.getChunkMergedSignal().add(_chunkMergedHandler);
        _unfilteredList.getChunkAddedSignal().add(_chunkAddedHandler);
        _unfilteredList.getChunkRemovedSignal().add(_chunkRemovedHandler);
    }

    /**
     * Wraps every chunk of the unfiltered list the first time it is called.
     */
    private void filterChunks() {
        // The source list is read before _filteredChunks is taken: the source signals an added
        // chunk under its own lock, and the handler then takes _filteredChunks. Callers that take
        // _filteredChunks call this first. The guard flag is set before the loop, so the nested
        // addNewChunk call, which calls back into this method, returns at once instead of
        // recursing.
        List<ISignalingPagedChunk> chunkList = _hasFiltered ? null : _unfilteredList.getChunks();
        synchronized (_filteredChunks) {
            if (!_hasFiltered) {
                _hasFiltered = true;
                for (ISignalingPagedChunk chunk : chunkList) {
                    addNewChunk(chunk);
                }
            }
        }
    }

    /**
     * Returns the wrapper for the chunk's id, whether it is newly created or already exists.
     */
    private ISignalingPagedChunk addNewChunk(final ISignalingPagedChunk chunk) {
        ISignalingPagedChunk filteredChunk;
        synchronized (_filteredChunks) {
            // Runs the initial wrap first, so the source's earlier chunks come before this one in
            // `_filteredChunks`.
            filterChunks();
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                // Every wrapper gets the same visibility map reference.
                filteredChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
                _filteredChunks.add(filteredChunk);
                _filteredChunkIdMap.put(filteredChunk.getId(), (FilteredPagedChunk) filteredChunk);
                _unfilteredChunkIdMap.put(chunk.getId(), chunk);
            } else {
                DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
                filteredChunk = _filteredChunkIdMap.get(chunk.getId());
            }
        }
        return filteredChunk;
    }

    /**
     * Returns the removed wrapper, or null after logging when the id is unknown.
     */
    private ISignalingPagedChunk removeChunk(ISignalingPagedChunk chunk) {
        ISignalingPagedChunk filteredChunk;
        synchronized (_filteredChunks) {
            filterChunks();
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                filteredChunk = _filteredChunkIdMap.get(chunk.getId());
                // Removes by object from the list, then removes the id from both maps.
                _filteredChunks.remove(filteredChunk);
                _filteredChunkIdMap.remove(chunk.getId());
                _unfilteredChunkIdMap.remove(chunk.getId());
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to remove a non-existent chunk in a FilteredCollection: %d", chunk.getId());
                filteredChunk = null;
            }
        }
        return filteredChunk;
    }

    /**
     * Returns the live list, not a copy. Callers must hold the `_filteredChunks` monitor while
     * using it.
     */
    private ArrayList<ISignalingPagedChunk> getChunksInternal() {
        filterChunks();
        return _filteredChunks;
    }

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // Copies under the lock after wrapping the source chunks, so callers get a snapshot.
        filterChunks();
        synchronized (_filteredChunks) {
            return new ArrayList<ISignalingPagedChunk>(getChunksInternal());
        }
    }

    /**
     * Returns the first wrapper in list order whose previous page is null. Returns null when the
     * list is empty or no chunk qualifies.
     */
    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        ISignalingPagedChunk chunk;
        filterChunks();
        synchronized (_filteredChunks) {
            for (ISignalingPagedChunk iPagedChunk : getChunksInternal()) {
                chunk = (ISignalingPagedChunk) iPagedChunk;
                if (chunk.getPrevPage() == null) {
                    return chunk;
                }
            }
            chunk = null;
        }
        return chunk;
    }

    @Override
    public ISignalingPagedChunk loadAt(final LoadAtTarget loadAtTarget) throws Throwable {
        // Depends on the loaded chunk having been wrapped, by the first wrap of the source list or
        // by the chunk-added handler; otherwise null is returned after logging.
        ISignalingPagedChunk loadedUnsortedChunk = _unfilteredList.loadAt(loadAtTarget);
        ISignalingPagedChunk filteredChunk;
        filterChunks();
        synchronized (_filteredChunks) {
            // Looks up by the source chunk's id, since the source returns its own chunk and not a
            // wrapper.
            if (_filteredChunkIdMap.containsKey(loadedUnsortedChunk.getId())) {
                filteredChunk = _filteredChunkIdMap.get(loadedUnsortedChunk.getId());
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", loadedUnsortedChunk.getId());
                filteredChunk = null;
            }
        }
        return filteredChunk;
    }

    /**
     * Merges through the source list after checking that the id is wrapped. The check holds no
     * lock. Any resulting merge comes back through `_chunkMergedHandler` as wrapper chunks.
     */
    @Override
    public void mergeChunkIfOverlapped(final ISignalingPagedChunk chunk, final ISignalingPagedChunk.LoadMoreOption option) {
        try {
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            } else {
                // The source chunk is read from the database by string id, not from
                // `_unfilteredChunkIdMap`. For example, id 42 becomes the key "42".
                PagedChunk unfilteredChunk = PagedChunk.getDao().queryForId(chunk.getId() + "");
                _unfilteredList.mergeChunkIfOverlapped(unfilteredChunk, option);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
        }
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    /**
     * Subscribers receive FilteredPagedChunk wrappers, never the source chunks.
     */
    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    /**
     * Takes no lock and does not run the initial wrap. It only reads what is already wrapped.
     */
    private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk) {
        FilteredPagedChunk filteredChunk;
        if (_filteredChunkIdMap.containsKey(chunk.getId())) {
            filteredChunk = _filteredChunkIdMap.get(chunk.getId());
        } else {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            filteredChunk = null;
        }
        return filteredChunk;

    }
}
