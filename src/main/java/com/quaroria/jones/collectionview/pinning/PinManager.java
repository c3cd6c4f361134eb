/*
 * Coordinates background downloading ("pinning") of collections so that only one pin operation
 * runs at a time. Pending requests sit on a stack of CollectionToPin entries, with a map from each
 * collection to its PinCollectionOperationList; the entry on top is active and the others are
 * paused. pinCollection pushes or promotes an entry, pauses the one it displaces and starts or
 * resumes operations. The removal handler on each operation and
 * removeCollectionAndBeginNextPinInStack pop finished entries and resume the next one. Network
 * reconnects and a CollectionActivity resuming trigger retries of a failed top operation. Most
 * state changes happen under the manager's own monitor lock.
 */
package com.quaroria.jones.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.pinning.PinCollectionOperationList;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.ActivityLifecycleService;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.ExceptionUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance owns the pin stack; every synchronized method, and the removal handler's
 * synchronized block, locks on this instance, so stack and map updates never interleave.
 */
@Singleton
public class PinManager
{
    /**
     * Holds the current operation for each pending collection; an entry can be removed while its
     * stack entry stays, as when a failed operation is about to be replaced.
     */
    private final Map<Collection, PinCollectionOperationList> _pendingPinOperationsMap;
    /**
     * The top entry is the collection being downloaded; entries below it have paused operations
     * and are resumed in last-in, first-out order.
     */
    private final Stack<CollectionToPin> _pendingCollectionsStack;
    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final DatabaseUtils _databaseUtils;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    private final PinUtils _pinUtils;
    private final NetworkUtils _networkUtils;
    /**
     * Fired after a new pin operation is mapped and before it starts, so listeners can look it up
     * through getPinOperation.
     */
    private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;
    private final PreferencesService _preferenceService;

    @Inject
    public PinManager(
        OperationFactory operationFactory,
        BackgroundExecutor executor,
        SignalFactory signalFactory,
        NetworkUtils networkUtils,
        ActivityLifecycleService activityLifecycleService,
        DatabaseUtils databaseUtils,
        PreferencesService preferenceService,
        CollectionEvents collectionEvents,
        ExceptionUtils exceptionUtils,
        PinUtils pinUtils)
    {
        _pendingPinOperationsMap = new HashMap<Collection, PinCollectionOperationList>();
        _pendingCollectionsStack = new Stack<CollectionToPin>();

        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;

        _networkUtils = networkUtils;
        // Registered in the constructor, so reconnect-driven retries apply for the whole life of
        // the singleton.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        _operationAddedSignal = signalFactory.createSignal();

        _preferenceService = preferenceService;

        // In preflight mode, a missing stored account identifier makes startup clear every pin;
        // unpinAllCollections later stores the current profile's identifier, so the next start
        // resumes pins instead.
        if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null)
        {
            unpinAllCollections();
        }
        else
        {
            // Create the Operations
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the background executor, so the database query and the resumed pins
                    // stay off the calling thread; results are ordered by lastAccessedTime.
                    List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);

                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", collections.size());

                    for (FilteredCollection collection : collections)
                    {
                        // The true argument is passed through to isEntitled. Collections the user
                        // can no longer access (product ids, none entitled) are unpinned rather than resumed.
                        if (!collection.getProductIds().isEmpty() && !collection.isEntitled(true))
                        {
                            unpinCollection(collection);
                            continue;
                        }

                        // Only collections whose download was interrupted are resumed; fully
                        // pinned ones are left as they are.
                        if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS))
                        {
                            // The first matching element is used to rebuild the pin request;
                            // without an element pinCollection cannot be called, so the collection
                            // is only logged and skipped.
                            List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);

                            if (collectionElements.isEmpty())
                            {
                                DpsLog.e(DpsLogCategory.PINNING, "Failed to find a CollectionElement containing a PIN_IN_PROGRESS Collection. Unable to resume pinning. %s", collection.getId());
                                continue;
                            }

                            DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());
                            pinCollection(collectionElements.get(0), collection);
                        }
                    }
                }
            });
        }
    }

    // Pauses the pin Operation at the top of the stack
    public synchronized void pauseDownloads()
    {
        // Get the Collection at the top of the stack in order to get our in progress Operation.
        if (!_pendingCollectionsStack.isEmpty())
        {
            // Only the top operation is paused, because the ones below are already paused by
            // pinCollection.
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);

            if (operation == null)
            {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            }
            else
            {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.pause();
            }
        }
        else
        {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Mirrors pauseDownloads: only the top entry's operation is resumed, and a stack entry without
     * a mapped operation is only logged.
     */
    public synchronized void resumeDownloads()
    {
        // Resume the Operation of the Collection at the top of the stack, if it has one.
        if (!_pendingCollectionsStack.isEmpty())
        {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);

            if (operation == null)
            {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            }
            else
            {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.resume();
            }
        }
        else
        {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * Makes the given collection the active download and returns its operation. An existing entry
     * is moved to the top and either resumed or, if it failed, given a new operation; a new
     * collection is pushed. In both cases the previously active entry is paused. Example: stack
     * [A, B] with B on top, pinning A finds A at index 0, moves it to give [B, A], resumes A's
     * operation and pauses B's. The returned value is the new operation, or the existing one when
     * that was reused.
     */
    public synchronized Operation pinCollection(CollectionElement collectionElement, FilteredCollection collection)
    {
        final String collectionId = collection.getId();

        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

        FilteredCollection collectionToPause = null;
        CollectionToPin matchingCollectionToPin = null;
        Operation matchingOperation = null;
        int index;
        // The search runs from the top down, so the highest matching entry is used; matches are by
        // object identity, not equality.
        for (index = _pendingCollectionsStack.size() - 1; index >= 0; index--)
        {
            CollectionToPin currentCollectionToPin = _pendingCollectionsStack.get(index);

            if (currentCollectionToPin.collection == collection)
            {
                matchingCollectionToPin = currentCollectionToPin;
                matchingOperation = _pendingPinOperationsMap.get(matchingCollectionToPin.collection);
                DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", index, collectionId);

                if (matchingOperation == null)
                {
                    DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
                }
                break;
            }
        }

        CollectionToPin newCollectionToPin;

        boolean startNewOperation;

        // An entry found with no mapped operation falls through to the new-item branch and is
        // pushed again as a fresh entry.
        if (matchingCollectionToPin != null && matchingOperation != null)
        {
            startNewOperation = false;
            newCollectionToPin = matchingCollectionToPin;

            // Comparing with the top decides whether anything needs pausing; re-pinning the active
            // collection pauses nothing.
            boolean wasCollectionAtTheTopOfTheStack = (_pendingCollectionsStack.peek().collection == matchingCollectionToPin.collection);

            if (!wasCollectionAtTheTopOfTheStack)
            {
                collectionToPause = _pendingCollectionsStack.peek().collection;

                // move the collection to the top of the stack to pause any pin Operation that is in progress
                _pendingCollectionsStack.remove(index);
                // Removing by the index found in the search loop keeps the rest of the stack order
                // unchanged.
                _pendingCollectionsStack.push(newCollectionToPin);
            }

            // Example: B failed earlier and is pinned again. Its map entry is dropped, a new
            // operation is created, mapped and started below, and the new one is returned; the
            // stale one's removal handler then no longer matches the map.
            if (matchingOperation.getState() == OperationState.FAILED)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);

                // Remove it from the map so it won't be found later
                _pendingPinOperationsMap.remove(matchingCollectionToPin.collection);

                startNewOperation = true;
            }
            else
            {
                // Non-failed operations are resumed in place; no new operation or handlers are
                // created.
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", matchingOperation.getState(), collectionId);

                //collection is in the stack (could be at any level), now at the top
                matchingOperation.resume();
            }
        }
        else
        {
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);

            // we have a new item to pin
            startNewOperation = true;

            // The current top, if any, is remembered before the push so it can be paused once the
            // new entry is on top.
            if (!_pendingCollectionsStack.isEmpty())
            {
                collectionToPause = _pendingCollectionsStack.peek().collection;
            }

            // The entry keeps the element so the collection can be re-pinned later from the stack
            // alone, as retryPinningIfNecessary and removeCollectionAndBeginNextPinInStack do.
            newCollectionToPin = new CollectionToPin(collectionElement, collection);

            // add the new item to the top of the stack
            _pendingCollectionsStack.push(newCollectionToPin);

            // anytime we pin a new element, we go on the network.
            _networkUtils.monitorNetworkState(this);
        }

        // Pausing is looked up through the map by collection; if the displaced collection has no
        // mapped operation, only a warning is logged.
        if (collectionToPause != null)
        {
            PinCollectionOperationList operationToPause = _pendingPinOperationsMap.get(collectionToPause);

            if (operationToPause != null)
            {
                // the previous item in the stack was found, and it pauses
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", operationToPause.getCollection().getId());
                operationToPause.pause();
            }
            else
            {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPause.getId());
            }
        }

        PinCollectionOperationList newOperation = null;

        // start an Operation for a new pin or for one that previously failed
        if (startNewOperation)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new pin Operation for collection %s", collectionId);

            // A fresh operation is built for both new pins and retries of failed ones.
            newOperation = _operationFactory.createPinCollectionOperationList(collectionElement, collection);

            // The three handlers are attached to the operation's removed, state-change and
            // progress signals through setOperation.
            newCollectionToPin.setOperation(newOperation, new Signal.Handler<Operation<OperationProgress>>()
            {
                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    synchronized (PinManager.this)
                    {
                        // Acts only if this operation is still the current one for the collection;
                        // an operation that was replaced after failing falls to the warning branch
                        // and changes nothing in the stack.
                        if (_pendingPinOperationsMap.get(collection) == operation)
                        {
                            OperationState state = operation.getState();

                            // A plain failure keeps the entry in the stack and map so a reconnect,
                            // a CollectionActivity resume or another pin request can retry it; a
                            // failure flagged PINNED_WITH_ERROR, or any other end state, removes
                            // it and moves on to the next pin.
                            if (state == OperationState.FAILED && !collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
                            {
                                // error we do not want to capture. Let the user try again
                                DpsLog.d(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                            }
                            else
                            {
                                DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
                                removeCollectionAndBeginNextPinInStack(collection);
                            }

                            // Download notifications and analytics are only produced for pins
                            // whose element is not a top-level collection.
                            if (!collectionElement.isTopLevelCollection())
                            {
                                if (state == OperationState.COMPLETED)
                                {
                                    _collectionEvents.trackDownloadCompleteByPinning(collection);
                                    _pinUtils.showDownloadCompletedNotification(collection);
                                }
                                else if (state == OperationState.FAILED)
                                {
                                    // The operation's throwable is classified; NETWORK shows a
                                    // no-internet notification, while FULL_DISK and OTHER both
                                    // show the content-not-found notification and differ only in
                                    // the tracked event.
                                    ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());

                                    // Show the correct failure notification
                                    switch (failureType)
                                    {
                                        case NETWORK:
                                            _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                            break;
                                        case FULL_DISK:
                                            _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                            _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                            break;
                                        case OTHER:
                                            _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                            _collectionEvents.trackDownloadTerminatedByError(collection);
                                            break;
                                        default:
                                            DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type " + failureType);
                                            break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                        }

                        // The notification display is refreshed in every case, including the
                        // warning branch.
                        PinNotificationService.updateNotificationDisplay();
                    }
                }
            }, new Signal.Handler<Operation<OperationProgress>>()
            {
                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    OperationState state = operation.getState();

                    switch (state)
                    {
                        // Only the transition to ACTIVE refreshes the notification display; other
                        // states are handled by the removal handler or ignored.
                        case ACTIVE:
                            PinNotificationService.updateNotificationDisplay();
                    }
                }
            }, new Signal.Handler<Operation<OperationProgress>>()
            {
                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    // Runs without the manager's lock; it only refreshes the notification's
                    // progress.
                    PinNotificationService.updateNotificationProgress();
                }
            });

            // map a collection to the newly created operation
            _pendingPinOperationsMap.put(collection, newOperation);

            // Dispatched after the map put, so a listener calling getPinOperation receives the new
            // operation.
            _operationAddedSignal.dispatch(collection);

            try
            {
                newOperation.start();
            }
            catch (Operation.DoubleStartException e)
            {
                // A newly created operation is not expected to be started already; if it is, only
                // a log entry is written and the operation stays mapped.
                DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
            }
        }

        // For a retried failure this is the new operation, never the failed one.
        return startNewOperation ? newOperation : matchingOperation;
    }

    /**
     * Cancels any pending pin for the collection, advances the stack and then starts the
     * collection's unpin operation. The lock covers only the stack and map work; the unpin
     * operation is fetched and resumed outside it, and this happens even when no pin was pending.
     */
    public Operation unpinCollection(FilteredCollection collection)
    {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

        synchronized (this)
        {
            // The operation is cancelled before its entry is removed; removing it can resume or
            // retry whichever entry is then on top.
            if (_pendingPinOperationsMap.containsKey(collection))
            {
                Operation operation = _pendingPinOperationsMap.get(collection);

                operation.cancel();

                removeCollectionAndBeginNextPinInStack(collection);
            }
        }

        Operation op = collection.getOrCreateUnpinOperation();

        op.resume();

        return op;
    }

    /**
     * Clears the stored preflight account identifier right away, then unpins on the background
     * executor every collection whose pin state is not NONE. In preflight mode it then stores the
     * current user profile's identifier, if a profile exists.
     */
    public void unpinAllCollections()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

        // Reset the stored preflight account info
        _preferenceService.setString("PreflightAccountInfo", null);

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);

                for (FilteredCollection collection : collections)
                {
                    // Each collection is checked again for the NONE state before it is unpinned;
                    // every unpinCollection call takes the manager's lock separately.
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE))
                    {
                        unpinCollection(collection);
                    }
                }

                if (MainApplication.isPreflight())
                {
                    AdobeAuthUserProfile currentUserProfile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();

                    if (currentUserProfile != null)
                    {
                        _preferenceService.setString(
                            "PreflightAccountInfo",
                            currentUserProfile.getAdobeID());
                    }
                }
            }
        });
    }

    /**
     * Runs on the background executor and unpins every pinned collection for which isEntitled()
     * returns false; unlike the startup check, it ignores whether the collection has product ids.
     */
    public void unpinNonEntitledCollections()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);

                for (FilteredCollection collection : collections)
                {
                    if (!collection.isEntitled())
                    {
                        unpinCollection(collection);
                    }
                }
            }
        });
    }

    /**
     * Drops the collection's map entry and its lowest stack entry, then either resumes the new top
     * or, if the stack is empty, stops network monitoring. This is reentrant with pinCollection
     * because Java monitors allow the same thread to lock again.
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(FilteredCollection collection)
    {
        _pendingPinOperationsMap.remove(collection);

        boolean removedCollection = false;
        // The scan goes from the bottom and stops at the first identity match, so only one entry
        // is removed even if the collection appears more than once.
        for (int index = 0; index <= _pendingCollectionsStack.size() - 1; index++)
        {
            CollectionToPin collectionToPin = _pendingCollectionsStack.get(index);

            if (collectionToPin.collection == collection)
            {
                _pendingCollectionsStack.remove(collectionToPin);
                removedCollection = true;
                break;
            }
        }

        // The new top is resumed only when something was actually removed; otherwise the active
        // download is left as it is.
        if (!_pendingCollectionsStack.isEmpty())
        {
            //move to the next item in the stack
            CollectionToPin nextCollectionToPin = _pendingCollectionsStack.peek();
            Operation nextOperation = _pendingPinOperationsMap.get(nextCollectionToPin.collection);

            if (nextOperation != null)
            {
                if (removedCollection)
                {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCollectionToPin.collection.getId());
                    // The next entry is already on top and mapped, so pinCollection neither pushes
                    // nor pauses anything: it resumes the operation, or replaces it if it had
                    // failed.
                    pinCollection(nextCollectionToPin.collectionElement, nextCollectionToPin.collection);
                }
                else
                {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCollectionToPin.collection.getId());
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCollectionToPin.collection.getId());
            }
        }
        else
        {
            // Network monitoring starts with each newly pushed pin and stops only here, when no
            // pins remain.
            _networkUtils.stopMonitoringNetworkState(this);
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    public Signal<FilteredCollection> getOperationAddedSignal()
    {
        return _operationAddedSignal;
    }

    /**
     * Returns the current operation for the collection, or null if none is pending or the failed
     * one was just dropped for replacement.
     */
    public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection)
    {
        return _pendingPinOperationsMap.get(collection);
    }

    // This method returns the TOP of the stack
    public synchronized CollectionToPin getTopPinCollection()
    {
        // Returns null both for an empty stack and when the active entry is a top-level
        // collection, so callers only see non-top-level pins.
        CollectionToPin collectionToPin = _pendingCollectionsStack.isEmpty() ? null : _pendingCollectionsStack.peek();
        if (collectionToPin != null && collectionToPin.isTopLevelCollection())
        {
            //the top of the stack actually is the top level collection.
            return null;
        }

        return collectionToPin;
    }

    // This method returns a COPY of the stack
    public synchronized Stack<PinManager.CollectionToPin> getPendingCollectionsClone()
    {
        // The clone is shallow: the entries are shared with the live stack, but removing top-level
        // entries from the copy leaves the manager's stack untouched.
        @SuppressWarnings("unchecked") Stack<PinManager.CollectionToPin> copy = (Stack<PinManager.CollectionToPin>) _pendingCollectionsStack.clone();
        Iterator<CollectionToPin> iterator = copy.iterator();
        while (iterator.hasNext())
        {
            CollectionToPin collectionToPin = iterator.next();
            if (collectionToPin.isTopLevelCollection())
            {
                iterator.remove();
            }
        }
        return copy;
    }

    /**
     * A stack entry pairing the element and collection to pin with the operation created for them
     * and the handlers attached to that operation.
     */
    public static class CollectionToPin
    {
        public final CollectionElement collectionElement;
        public final FilteredCollection collection;

        /**
         * Stays null until pinCollection creates an operation; an entry reused after a failure
         * gets a new operation and handlers through setOperation.
         */
        private PinCollectionOperationList _operation = null;
        private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _progressChangedHandler = null;

        public CollectionToPin(CollectionElement collectionElement, FilteredCollection collection)
        {
            this.collectionElement = collectionElement;
            this.collection = collection;
        }

        /**
         * The handlers are stored before being added to the operation's removed, state-change and
         * progress signals, so they stay referenced by the entry for as long as it exists.
         */
        public synchronized void setOperation(PinCollectionOperationList operation, Signal.Handler<Operation<OperationProgress>> removedHandler, Signal.Handler<Operation<OperationProgress>> stateChangedHandler, Signal.Handler<Operation<OperationProgress>> progressChangedHandler)
        {
            _operation = operation;
            _removedHandler = removedHandler;
            _operation.getRemovedSignal().add(_removedHandler);
            _stateChangedHandler = stateChangedHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);
            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        public synchronized PinCollectionOperationList getOperation()
        {
            return _operation;
        }

        public boolean isTopLevelCollection()
        {
            return collectionElement.isTopLevelCollection();
        }
    }

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
    {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change)
        {
            NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            NetworkInfo newValue = (NetworkInfo) change.getNewValue();

            // Example: old value null or disconnected and new value connected gives a retry;
            // connected to connected, or any change to disconnected, does nothing.
            if (!(oldValue != null && oldValue.isConnected()) && newValue != null && newValue.isConnected())
            {
                DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // Only a resumed CollectionActivity triggers a retry; other activities are ignored.
            if (activity instanceof CollectionActivity)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    /**
     * Retries only the top entry, and only when its mapped operation is in the FAILED state; an
     * empty stack or a missing operation does nothing.
     */
    private synchronized void retryPinningIfNecessary()
    {
        if (!_pendingCollectionsStack.isEmpty())
        {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();

            // Get the Operation for the Collection at the top of the stack.
            Operation op = _pendingPinOperationsMap.get(collectionToPin.collection);

            if (op == null)
            {
                return;
            }

            // The pin Operation for the top collection had failed so try again.
            if (op.getState() == OperationState.FAILED)
            {
                // The entry is already on top, so pinCollection drops the failed operation and
                // starts a new one without pausing anything.
                pinCollection(collectionToPin.collectionElement, collectionToPin.collection);
            }
        }
    }
}
