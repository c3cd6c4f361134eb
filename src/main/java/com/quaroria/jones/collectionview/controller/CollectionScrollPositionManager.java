package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ChunkElementsAddedData;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.IChunkList;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 *         Manages the scroll position of a {@link CollectionElement} in one of these modes:
 *         <ul>
 *         <li>{@link ScrollPositionManagerMode#PINNING}
 *         <li>{@link ScrollPositionManagerMode#COLLECTION_FRAGMENT}
 *         </ul>
 */
public class CollectionScrollPositionManager
{
    public enum ScrollPositionManagerMode
    {
        /** In this mode the manager has exclusive control over the position. */
        COLLECTION_FRAGMENT,

        /** In this mode the manager will manage any 'Pinning Collection' */
        PINNING,
    }

    private CollectionScrollPosition _scrollPosition = null;

    private final CollectionElement _collectionElement;
    private final ScrollPositionManagerMode _managerMode;
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;

    /**
     * Registers handlers on the chunk list and a chunk. onDestroy must be called to remove them,
     * or this manager stays referenced by those signals.
     */
    public CollectionScrollPositionManager(CollectionElement collectionElement, Collection collection,
            ScrollPositionManagerMode managerMode, SignalFactory signalFactory, boolean isExecutingOpenTo)
    {
        _collectionElement = collectionElement;
        _managerMode = managerMode;
        _scrollChangedSignal = signalFactory.createSignal();

        ISignalingPagedChunk chunk = null;

        ArrayList<CollectionElement> viewableElements = null;
        int position = 0;
        String contentElementName = null;
        IChunkList chunks = collection.getChunks();

        // Subscribed before the position is chosen, so a merge that happens during construction
        // still moves the elements-added handler.
        chunks.getChunkMergedSignal().add(_chunkMergedHandler);

        // Get the previously persisted position in this collection.
        if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition)
        {
            CollectionScrollPosition cScrollPosition = (CollectionScrollPosition)_collectionElement.getScrollPosition();

            contentElementName = cScrollPosition.getFocusEntityName();
        }

        if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT)
        {
            // reset = Start reading from the beginning
            if (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition())
                    || _collectionElement.getCollection() == null)
            {
                // If this is a collection fragment, and we are in reset
                // reading position, scroll to the beginning of the collection.
                for (ISignalingPagedChunk c : chunks.getChunks())
                {
                    for (CollectionElement ce : c.getElementsClone())
                    {
                        // Clears every element's saved position so that child collections also
                        // start from the beginning.
                        ce.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
                    }
                }

                // Check for opening to CONTENT_VIEW override before setting the contentElementName to
                // null.
                if (!collectionElement.isTopLevelCollection() && (collection != null)
                        && (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) && !isExecutingOpenTo)
                {
                    // Below the top level, a collection that opens to its
                    // content view starts from the beginning unless an
                    // open-to is being executed.
                    contentElementName = null;
                }
            }
        }

        ArrayList<CollectionElement> viewableElementsCopy;
        int viewablePosition;
        // Finds the first chunk whose viewable elements contain the focus name and records that
        // element's index inside that chunk.
        if (contentElementName != null)
        {
            for (ISignalingPagedChunk c : chunks.getChunks())
            {
                viewablePosition = 0;

                // Get a thread safe copy of the elements.
                viewableElementsCopy = new ArrayList(c.getViewableElements());

                for (CollectionElement element : viewableElementsCopy)
                {
                    if (contentElementName.equals(element.getContentElement().getName()))
                    {
                        chunk = c;
                        position = viewablePosition;
                        viewableElements = viewableElementsCopy;

                        break;
                    }

                    viewablePosition++;
                }

                if (chunk != null)
                {
                    break;
                }
            }
        }

        // Falls back to the leading chunk at position 0 when there is no name or it was not found.
        if (chunk == null)
        {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                    "Setting scroll position to beginning for content name %s and collection %s", contentElementName,
                    collection.getId());

            chunk = collection.getLeadingChunk();

            viewableElements = new ArrayList(chunk.getViewableElements());

            // Use the first viewable position item's content element name as
            // the persistence key since we have no reference point.
            if (chunk.currentViewableSize() > 0)
            {
                contentElementName = chunk.getViewableElement(0).getContentElement().getName();
            }

            position = 0;
        }

        chunk.getElementsAddedSignal().add(_elementsAddedHandler);

        // Wen creating a new scroll position object use the viewable elements
        // snapshot taken earlier if it exists.
        _scrollPosition = new CollectionScrollPosition(position, position, position, contentElementName, chunk,
                viewableElements);

        // Verify that there are no mismatches in the viewable elements and
        // reconcile position if there are.
        if (chunk.getViewableElements().size() > viewableElements.size())
        {
            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, chunk,
                    new ArrayList(chunk.getViewableElements()));
        }

        // Pinning mode only mirrors the element's position and never writes it back; the setters
        // below throw in this mode.
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            // In the case where we are managing a pinning collection, the
            // position follows the scroll position changes of the
            // collection element itself.
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        }
        else
        {
            _collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this,
                    false), false);
            // Saves the chosen starting position right away.
            _collectionElement.backgroundPersist();
        }
    }

    public void setScrollPosition(CollectionScrollPosition newPosition, NavigationController.ScrollDescriptor descriptor,
            boolean forceSignalDispatch, boolean forceSetToNewScrollPosition)
    {
        // Cannot modify the collection's scrollPosition in Pinning mode.
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        CollectionScrollPosition oldScrollPosition;
        boolean dispatchCollectionElementChanged = false;
        synchronized (this)
        {
            oldScrollPosition = _scrollPosition;
            // Viewable lists are compared by reference: a position built from another snapshot is
            // rebased onto the current one by focus name unless forced.
            if (!forceSetToNewScrollPosition && oldScrollPosition.getViewableElements() != newPosition.getViewableElements())
            {
                // This defect is detectable by a different thread setting the viewable elements in the old position
                // object than what we should be setting the scroll position (new position object) with.
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                        "Attempted to set a scroll position using an old set of viewable elements.");
                newPosition = getUpdatedScrollPositionWithFocusEntityName(newPosition, oldScrollPosition.getChunk(),
                        oldScrollPosition.getViewableElements());
            }

            // Avoid infinitely recycling replacments unless forced to!
            if (!oldScrollPosition.equals(newPosition) || forceSetToNewScrollPosition)
            {
                if (!oldScrollPosition.equalsIntervalIndexWindow(newPosition))
                {
                    // Dispatch a change on the collection elements.
                    dispatchCollectionElementChanged = true;
                }
                else
                {
                    dispatchCollectionElementChanged = false;
                }

                _scrollPosition = newPosition;
            }
        }

        // Signals are dispatched outside the lock so that handlers can call back into this
        // manager.
        if (dispatchCollectionElementChanged || forceSignalDispatch || forceSetToNewScrollPosition)
        {
            _collectionElement.setScrollPosition(newPosition, null, forceSignalDispatch);

            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition",
                    oldScrollPosition, _scrollPosition, descriptor));
        }
    }

    public synchronized CollectionScrollPosition getScrollPosition()
    {
        return _scrollPosition;
    }

    public void setScrollPosition(String elementName, NavigationController.ScrollDescriptor descriptor)
    {
        // Cannot modify the collection's scrollPosition in Pinning mode.
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        CollectionScrollPosition oldScrollPosition;
        CollectionScrollPosition newScrollPosition;
        synchronized (this)
        {
            oldScrollPosition = _scrollPosition;

            // The index is relative to the current snapshot of viewable elements, not to the whole
            // collection.
            int viewablePosition = oldScrollPosition.getViewablePosition(elementName);

            if (viewablePosition == -1)
            {
                // This case should not happen if the UI is grounded and up to
                // date with the the model. We will not update the scroll
                // position.
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s",
                        elementName);

                return;
            }

            // Since we do not know the intervalIndexWindow let set it to the
            // viewablePosition (zero-based index into the viewable elements).
            // This defaults the interval to just be the one element.
            _scrollPosition = new CollectionScrollPosition(viewablePosition, viewablePosition, viewablePosition,
                    elementName, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
            newScrollPosition = _scrollPosition;
        }

        // This is always true once the lookup succeeds, because a new object was created above.
        if (oldScrollPosition != newScrollPosition)
        {
            _collectionElement.setScrollPosition(newScrollPosition, null, false);

            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition",
                    oldScrollPosition, newScrollPosition, descriptor));
        }
    }

    public void setScrollPosition(CollectionElement element, NavigationController.ScrollDescriptor descriptor,
            boolean forceSignalDispatch)
    {
        // Cannot modify the collection's scrollPosition in Pinning mode.
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        String entityName = element.getContentElement().getName();

        // Unnamed elements are positioned by their index, since a name lookup is not possible.
        if (entityName == null)
        {
            int index = element.getIndex();

            CollectionScrollPosition positionToSet;
            synchronized (this)
            {
                CollectionScrollPosition oldScrollPosition = _scrollPosition;

                // Set the leftIndex, rightIndex, and focusIndex the same.
                positionToSet = new CollectionScrollPosition(index, index, index, null, oldScrollPosition.getChunk(),
                        oldScrollPosition.getViewableElements());
            }
            setScrollPosition(positionToSet, descriptor, forceSignalDispatch, false);
        }
        else
        {
            setScrollPosition(entityName, descriptor);
        }
    }

    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal()
    {
        return _scrollChangedSignal;
    }

    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(
            CollectionScrollPosition previousPosition, ISignalingPagedChunk newChunk,
            List<CollectionElement> newViewableElements)
    {
        String entityName = previousPosition.getFocusEntityName();

        CollectionScrollPosition ret;
        if (entityName == null)
        {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                    "Previous scroll position did not contain a content element id. Resetting scroll position.");

            ret = new CollectionScrollPosition(0, 0, 0, null, newChunk, newViewableElements);
        }
        else
        {
            // We need to discern the new viewable position of the old entityName.
            // This is how we maintain that scroll position.
            // If this method never finds an entity name it will return a scroll position starting at zero.
            int viewablePosition = getViewablePosition(entityName, newViewableElements);

            // An unknown or vanished name resets to 0 and drops the focus name, so later rebases
            // also start at 0.
            if (viewablePosition < 0 || viewablePosition >= newViewableElements.size())
            {
                // Its possible that if viewablePosition is -1 that we reached the end of a chunk
                // Create a new position starting from zero.
                DpsLog
                        .w(DpsLogCategory.VIEW_CONTROLLER,
                                "Viewable position is outside the bounds of the chunk. Resetting scroll position.");

                viewablePosition = 0;

                ret = new CollectionScrollPosition(0, 0, viewablePosition, null, newChunk, newViewableElements);
            }
            else
            {
                // These are the deltas between the viewable positions that need to be subtracted or added to the new
                // viewablePosition
                int offsetLeft = previousPosition.getFocusIndex() - previousPosition.getLeftIndex();
                int offsetRight = previousPosition.getRightIndex() - previousPosition.getFocusIndex();

                ret = new CollectionScrollPosition(viewablePosition - offsetLeft, viewablePosition + offsetRight,
                        viewablePosition, previousPosition.getFocusEntityName(), newChunk, newViewableElements);
            }
        }

        return ret;
    }

    protected int getViewablePosition(String entityName, List<CollectionElement> viewableElements)
    {
        int pos = 0;

        for (CollectionElement element : viewableElements)
        {
            // Elements without a name never match; the comparison is called on the searched name.
            if (entityName != null && entityName.equals(element.getContentElement().getName()))
            {
                return pos;
            }

            ++pos;
        }

        // -1 means not found.
        return -1;
    }

    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler =
            new Signal.Handler<PropertyChange<IChunkList>>()
            {
                @Override
                public void onDispatch(PropertyChange<IChunkList> change)
                {
                    ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)change.getOldValue();
                    ISignalingPagedChunk newChunk = (ISignalingPagedChunk)change.getNewValue();

                    // When the chunk being tracked is merged away, the elements-added subscription
                    // moves to the replacement chunk.
                    synchronized (CollectionScrollPositionManager.this)
                    {
                        // Do not assume that the chunk will contain the right elements or even that the chunk will be
                        // from a recent refresh. This subscribes to chunk merged instead of on elements added to account
                        // for the reading position.
                        CollectionScrollPosition oldScrollPosition = _scrollPosition;

                        if (oldScrollPosition.getChunk() == oldChunk)
                        {
                            oldScrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);

                            newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                        }
                    }
                }
            };

    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler =
            new Signal.Handler<ChunkElementsAddedData>()
            {
                @Override
                public void onDispatch(ChunkElementsAddedData data)
                {
                    CollectionScrollPosition oldScrollPosition;
                    // This locks on the instance, like the other handlers, so this update is
                    // mutually exclusive with them.
                    synchronized (CollectionScrollPositionManager.this)
                    {
                        // Create a thread safe copy of the viewable elements.
                        List<CollectionElement> viewableElements = new ArrayList(data.chunk.getViewableElements());

                        oldScrollPosition = _scrollPosition;

                        // Rebased by focus name, so the same item stays in focus after elements
                        // are inserted before it.
                        _scrollPosition =
                                getUpdatedScrollPositionWithFocusEntityName(oldScrollPosition, data.chunk,
                                        viewableElements);
                    }

                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                            "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.",
                            oldScrollPosition, _scrollPosition);

                    _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                            CollectionScrollPositionManager.this, "scrollPosition", oldScrollPosition, _scrollPosition,
                            new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
                }
            };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>()
            {
                public void onDispatch(List<PropertyChange<CollectionElement>> data)
                {
                    for (PropertyChange<CollectionElement> change : data)
                    {
                        // The CollectionElement scroll position changed. Lets
                        // dispatch a signal. If the scroll position does change
                        // we will dispatch a signal and update our scroll
                        // position.
                        if ("scrollPosition".equals(change.getPropertyName()))
                        {
                            CollectionScrollPosition newScrollPosition =
                                    (CollectionScrollPosition)change.getNewValue();

                            // A position without a viewable snapshot cannot be used, so the
                            // remaining changes in this batch are skipped.
                            if (newScrollPosition.getViewableElements() == null)
                            {
                                // We should not dispatch a signal as the
                                // position would not be right.
                                break;
                            }

                            CollectionScrollPosition oldScrollPosition;
                            synchronized (CollectionScrollPositionManager.this)
                            {
                                oldScrollPosition = _scrollPosition;
                                _scrollPosition = newScrollPosition;
                            }

                            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                                    CollectionScrollPositionManager.this, "scrollPosition", oldScrollPosition,
                                    newScrollPosition, new NavigationController.ScrollDescriptor(
                                            CollectionScrollPositionManager.this, false)));
                        }
                    }
                }
            };

    public synchronized void onDestroy()
    {
        // Assumes the managed element's content is a Collection; the cast fails otherwise.
        Collection collection = (Collection)_collectionElement.getContentElement();

        collection.getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);

        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            _collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
        }

        // Unsubscribes from whichever chunk the current position points to, which may have changed
        // since construction.
        _scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
    }
}
