/*
 * Builds the ordered list of steps that pin a filtered collection, for the OperationList base
 * class to run. getItems lays out six kinds of step: clear pin flags on other pinned versions of
 * the collection, mark this one PIN_IN_PROGRESS, fetch every remaining page, download the
 * elements, mark it PINNED, and unpin the other versions. Each step's needsToPerformOperation
 * reads the collection's current pin state. As a result, a collection already in PIN_IN_PROGRESS
 * skips the first flag step, and one already PINNED skips all four of its own steps. The list of
 * prior pinned versions is loaded once and shared by the first and last groups of steps.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.collectionview.pinning.PinUtils;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Creates a serial operation to completely download a collection.
 */
public class PinCollectionOperationList extends OperationList {
    /**
     * These are set by the injection adapter after construction, so they are still null inside the
     * constructor and can be used only once injection has run.
     */
    @Inject OperationFactory _operationFactory;
    @Inject PinUtils _pinUtils;
    @Inject PinManager _pinManager;
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Lazy cache where null means not yet loaded. Both prior-version step builders read it, so
     * they act on the same set of versions.
     */
    private List<FilteredCollection> _priorPinnedVersions;

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;

    public PinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection) {
        _collectionElement = collectionElement;
        _collection = collection;
    }

    public Collection getCollection() {
        return _collection;
    }

    /**
     * Other versions of this collection that still have a pin state set.
     */
    private List<FilteredCollection> priorPinnedVersions() {
        if (_priorPinnedVersions == null) {
            // Asks for versions with the same entity id but a different collection id, then prunes
            // that returned list in place.
            _priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(), _collection.getId());

            //Keep only versions that have a pin state set
            for (Iterator<FilteredCollection> iterator = _priorPinnedVersions.iterator(); iterator.hasNext(); ) {
                FilteredCollection collection = iterator.next();
                // Versions in state NONE have nothing to clear or unpin. Removing them through the
                // iterator avoids a ConcurrentModificationException during the loop.
                if (collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                    iterator.remove();
                }
            }
        }
        return _priorPinnedVersions;
    }

    /**
     * Clear the pin flags on any prior pinned versions
     */
    private List<OperationListItem> clearPinFlagsOnPriorVersions() {
        // One step per prior version; getItems places all of these before this collection's own
        // steps.
        List<OperationListItem> ops = new ArrayList<>();

        for (final FilteredCollection priorVersion : priorPinnedVersions()) {
            ops.add(new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // Always true, so the clear step is submitted for every prior version whatever
                    // its state, and the empty onFailure adds no handling here.
                    return true;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    //Create and submit the clear pin flags operation
                    Operation op = priorVersion.getOrCreateClearPinFlagsOperation();
                    // resume is called on the operation obtained from getOrCreate, whereas the
                    // element download step below calls start on a freshly created operation.
                    op.resume();
                    return op;
                }

                @Override
                public void onFailure(Operation op) throws Exception {

                }
            });
        }
        return ops;
    }

    /**
     * If the filtered collection has older versions, unpin them through the pin manager
     */
    private List<OperationListItem> unpinPriorVersions() {
        // One unpin step per prior version, built from the same cached list as the clear steps.
        List<OperationListItem> ops = new ArrayList<>();

        for (final FilteredCollection priorVersion : priorPinnedVersions()) {
            ops.add(new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    return true;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    // The pin manager's operation is returned as is, without calling resume or
                    // start here.
                    return _pinManager.unpinCollection(priorVersion);
                }
                @Override
                public void onFailure(Operation op) throws Exception {

                }
            });
        }
        return ops;
    }

    @Override
    protected OperationListItem[] getItems() {
        //Update pin flag
        OperationListItem setPinInProgress = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs for a fresh pin (NONE) or a retry after PINNED_WITH_ERROR. A collection
                // that is PIN_IN_PROGRESS or PINNED skips this step.
                return _collection.isPinStateSet(FilteredCollection.PinState.NONE) ||
                        _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                //Create and submit the collection operation
                Operation op = _collection.getOrCreateSetPinInProgressOperation();
                op.resume();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {

            }
        };

        //Fetch the remaining pages of the collection
        OperationListItem downloadCollectionPagedChunks = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Gated on PIN_IN_PROGRESS. SetPinInProgressOperation leaves a PINNED collection
                // unchanged, so in that case this step and the next two are skipped.
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                //Create and submit the collection operation
                Operation op = _collection.getOrCreatePinPagedChunksOperation();
                op.resume();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {
                // Page-fetch failures go to the shared handler, which may record
                // PINNED_WITH_ERROR.
                PinCollectionOperationList.this.onFailure(op);
            }
        };

        //Download the collection elements
        OperationListItem downloadCollectionElements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // A new element download bucket is created for each submission and started with
                // start rather than resume.
                Operation op = _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
                op.start();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {
                PinCollectionOperationList.this.onFailure(op);
            }
        };

        //Update pin flag
        OperationListItem setPinned = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Checked against the state at that moment, so the step is skipped if the state is
                // no longer PIN_IN_PROGRESS, for example after the failure handler set
                // PINNED_WITH_ERROR.
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                //Create and submit the collection operation
                Operation op = _collection.getOrCreateSetPinnedOperation();
                op.resume();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {

            }
        };

        // Order matters: prior versions are cleared first, this collection's four steps come next,
        // and prior versions are unpinned only after this one is marked pinned. With two prior
        // pinned versions the array holds 2 + 4 + 2 = 8 items.
        List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();
        operationListItems.add(setPinInProgress);
        operationListItems.add(downloadCollectionPagedChunks);
        operationListItems.add(downloadCollectionElements);
        operationListItems.add(setPinned);
        operationListItems.addAll(unpinPriorVersions());

        return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
    }

    private void onFailure(Operation op) throws Exception {
        Throwable throwable = op.getThrowable();
        // Only a DistributionException that PinUtils judges unrecoverable records the error state.
        // Any other throwable, or none at all, leaves the pin state unchanged.
        if (throwable instanceof DistributionException &&
                !_pinUtils.isRecoverableException((DistributionException)throwable)) {
            Operation operation = _collection.getOrCreateSetPinnedWithErrorOperation();
            operation.resume();
            // Blocks until the error flag operation finishes, so the state is set before this
            // handler returns to the failing step.
            operation.waitForCompletion();
        }
    }

    @Override
    public String getThreadDescription() {
        // The collection's name labels the thread that runs this list.
        return _collection.getName();
    }
}
