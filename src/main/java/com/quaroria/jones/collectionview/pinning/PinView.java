/*
 * Shows a pin (download) button for one FilteredCollection and keeps its icon, progress wheel,
 * content description and accessibility text in step with that collection's pin state and with its
 * pin operation from PinManager. postConstruct must run after inflation and before setCollection,
 * because the handlers and updateOperation use the manager, the thread helper and the child views
 * it fills in. Three signal handlers feed updates: a new operation from PinManager, a state change
 * of that operation, and a "pinState" change on the collection. Each handler moves its work to the
 * UI thread and, holding this view's monitor, checks that the event still concerns the current
 * _collection. A click either starts pinning or opens a dialog.
 */
package com.quaroria.jones.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.collectionview.view.OperationProgressWheel;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.pinning.PinCollectionOperationList;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.concurrent.CalledFromWrongThreadException;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * View for the pin button. Handles interaction and update of icon.
 */
public class PinView extends FrameLayout {

    /**
     * These four strings become the view's content description in the set* methods, one per
     * displayed state.
     */
    private final String UNPINNED = "unpinned";
    private final String IN_PROGRESS = "pin in progress";
    private final String ERROR = "error pinning";
    private final String PINNED = "pinned";

    private Context _context = null;

    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private CollectionEvents _collectionEvents = null;

    private CollectionElement _collectionElement;
    private FilteredCollection _collection = null;

    /**
     * Fires when PinManager adds an operation. The identity check ignores operations for other
     * collections. updateOperation runs through runOnUiThread because it throws when called off
     * the main thread.
     */
    private final Signal.Handler<FilteredCollection> _collectionAddedHandler =
            new Signal.Handler<FilteredCollection>() {
                @Override
                public void onDispatch(final FilteredCollection collection) {
                    synchronized (PinView.this) {
                        if (collection == _collection) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateOperation();
                                }
                            });
                        }
                    }
                }
            };

    private CircleButton _circleButton = null;
    private OperationProgressWheel _progressWheel = null;
    private ImageView _imageView = null;

    private final Signal.Handler<Operation<OperationProgress>> _operationStateChangeHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(final Operation<OperationProgress> operation) {
                    // Once the operation is done the handler unsubscribes itself, so finished
                    // operations stop reaching this view; the final state is still drawn below.
                    if (operation.isDone()) {
                        operation.getStateChangeSignal().remove(this);
                    }

                    // The cast holds because updateOperation only subscribes this handler to
                    // operations returned by getPinOperation.
                    final PinCollectionOperationList pinOperation = (PinCollectionOperationList) operation;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (PinView.this) {
                                // Operations outlive a rebind of the view to another collection;
                                // this identity check keeps a stale operation from redrawing the
                                // new one.
                                if (pinOperation.getCollection() == _collection) {
                                    switch (pinOperation.getState()) {
                                        case FAILED:
                                            setFailed();
                                            _circleButton.announceForAccessibility(MainApplication.getAppContext()
                                                    .getString(R.string.pin_button_error_downloading));
                                            break;

                                        case COMPLETED:
                                            setPinned();
                                            _circleButton.announceForAccessibility(MainApplication.getAppContext()
                                                    .getString(R.string.pin_button_finished_downloading));
                                            break;

                                        case CANCELLED:
                                            setUnpinned();
                                            break;

                                        // Any state other than FAILED, COMPLETED or CANCELLED is
                                        // shown as in progress, with the wheel bound to this
                                        // operation.
                                        default:
                                            setPinInProgress(pinOperation);
                                            break;
                                    }
                                }
                            }
                        }
                    });
                }
            };

    /**
     * Reacts only to a "pinState" property change. PINNED is checked first, so it wins when
     * several flags are set. When only PIN_IN_PROGRESS is set the display is left alone, because
     * the operation handler drives the in-progress look.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler =
            new Signal.Handler<List<PropertyChange<Collection>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<Collection>> changes) {
                    for (PropertyChange<Collection> change : changes) {
                        if ("pinState".equals(change.getPropertyName())) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (PinView.this) {
                                        if (_collection != null) {
                                            if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                                                setPinned();

                                            } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                                                setFailed();

                                            } else if (!_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)) {
                                                setUnpinned();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            };

    /**
     * A click with no collection bound is only logged. Any pin state other than NONE opens the
     * dialog; this casts the constructor context to Activity, so the view must be inflated with an
     * Activity context. State NONE starts pinning and records a download-start event.
     */
    private final OnClickListener _pinButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_collection == null) {
                DpsLog.e(DpsLogCategory.PINNING, "Collection was null when pin icon was clicked.");

            } else {
                if (!_collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                    PinCollectionDialogFragment.showDialog((Activity) _context, _collectionElement, _collection);
                } else {
                    _pinManager.pinCollection(_collectionElement, _collection);
                    _collectionEvents.trackDownloadStart(_collection);
                }
            }
        }
    };

    /**
     * The container itself is hidden from accessibility; the circle button carries the spoken
     * state through the delegate set up in postConstruct.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Wires the collaborators and child views; setCollection and every handler depend on these
     * fields, so this must run first. The wheel starts at 0, which is the empty state.
     */
    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents) {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;

        _pinManager.getOperationAddedSignal().add(_collectionAddedHandler);

        _circleButton = (CircleButton) dpsFindViewById(R.id.pin_circle_button);
        _circleButton.setOnClickListener(_pinButtonClickListener);

        _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.pin_progress_wheel);
        _progressWheel.setImmediateProgress(0);

        _imageView = (ImageView) dpsFindViewById(R.id.pin_icon);

        // Builds the button's accessibility text when it is queried, not when the state changes.
        ViewCompat.setAccessibilityDelegate(_circleButton, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                FilteredCollection collection;
                // Reads _collection under the view's monitor and then works on the local copy, so
                // the lock is not held while PinManager is called.
                synchronized (PinView.this) {
                    collection = _collection;
                }

                // If the view is hidden or has no collection, the default node info is left as is.
                if (getVisibility() != VISIBLE || collection == null) {
                    return;
                }

                PinCollectionOperationList op = _pinManager.getPinOperation(collection);
                CharSequence message = null;
                Context context = MainApplication.getAppContext();
                // Without an operation the text comes from the pin state alone. PIN_IN_PROGRESS
                // reports 0 percent, and any other state logs an error and leaves message null.
                if (op == null) {
                    if (collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                        message = context.getString(R.string.pin_button_finished_downloading);
                    } else if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)) {
                        message = context.getString(R.string.pin_button_percent_downloaded, 0);
                    } else if (collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        message = context.getString(R.string.pin_button_download);
                    } else {
                        DpsLog.e(DpsLogCategory.PINNING, "Unable to determine pin state of collection for accessibility");
                    }
                } else {
                    switch (op.getState()) {
                        case FAILED:
                            message = context.getString(R.string.pin_button_error_downloading_retry);
                            break;
                        case COMPLETED:
                            message = context.getString(R.string.pin_button_finished_downloading);
                            break;
                        default:
                            // getProgressPercent is a fraction scaled to a whole percent, for
                            // example 0.425 gives 42.5 and truncates to 42. A null progress
                            // reports 0.
                            OperationProgress progress = op.getProgress();
                            message = context.getString(R.string.pin_button_percent_downloaded,
                                    (int) ((progress == null ? 0 : progress.getProgressPercent()) * 100.0));
                    }
                }
                // A null message counts as empty here, so the framework's own text stays in place.
                if (!TextUtils.isEmpty(message)) {
                    info.setText(message);
                }
            }
        });
    }

    /**
     * All child lookups in postConstruct go through this method.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Must be called on the main thread, since it ends in updateOperation. The changed-signal
     * handler is moved from the old collection to the new one so that only the bound collection
     * drives the view. Passing null unbinds the view and shows the unpinned look.
     */
    public synchronized void setCollection(CollectionElement collectionElement, FilteredCollection collection) {
        _collectionElement = collectionElement;

        if (_collection != null) {
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }

        _collection = collection;

        if (_collection != null) {
            DpsLog.d(DpsLogCategory.PINNING, "Setting collection to PinView %s", _collection.getName());
            _collection.getChangedSignal().add(_collectionChangedHandler);

            // A collection already marked PIN_IN_PROGRESS is passed to pinCollection before
            // updateOperation looks up its operation.
            if (_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)) {
                _pinManager.pinCollection(collectionElement, collection);
            }
        }

        updateOperation();
    }

    /**
     * Chooses the display, with an existing operation taking priority over the collection's pin
     * flags.
     */
    private synchronized void updateOperation() {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called from main thread.");
        }

        if (_collection == null) {
            setUnpinned();

        } else {
            PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
            if (operation != null) {
                // Subscribes to later state changes, then dispatches once by hand so the current
                // state is drawn without waiting for the next signal; that dispatch is itself
                // posted to the UI thread.
                operation.getStateChangeSignal().add(_operationStateChangeHandler);
                _operationStateChangeHandler.onDispatch(operation);

            } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                setPinned();

            } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                setFailed();

            } else {
                setUnpinned();
            }
        }
    }

    private void setUnpinned() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to unpinned.");

        _imageView.setImageResource(R.drawable.toolbar_download_normal);
        // Detaching the operation before setting 0 keeps the wheel from following a previous
        // operation.
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(0);

        setContentDescription(UNPINNED);
    }

    private void setPinInProgress(Operation operation) {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pin in progress.");

        _imageView.setImageResource(R.drawable.toolbar_download_downloading);
        // Unlike the other states, the wheel is given the operation rather than a fixed progress
        // value.
        _progressWheel.setOperation(operation);
        setContentDescription(IN_PROGRESS);
    }

    private void setPinned() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pinned.");

        _imageView.setImageResource(R.drawable.toolbar_download_downloaded);
        _progressWheel.setOperation(null);
        // Progress 1 draws a full wheel for the pinned state, whereas 0 is used for unpinned and
        // failed.
        _progressWheel.setImmediateProgress(1);

        setContentDescription(PINNED);
    }

    private void setFailed() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to failed.");

        _imageView.setImageResource(R.drawable.toolbar_download_error);
        _progressWheel.setOperation(null);
        _progressWheel.setImmediateProgress(0);

        setContentDescription(ERROR);
    }
}
