/*
 * Asks the user to confirm a change to a collection's pinned state, with a message chosen from
 * that state. The collection is either already pinned, pinned with an error, pinned after a failed
 * pin operation, or still pinning. showDialog() passes the collection element id and the
 * collection id, and onAttach() injects the fields from the application graph. onCreateDialog()
 * reloads both objects, picks the message and a shouldResume flag, and wires the buttons. With
 * shouldResume, yes re-pins and no unpins; otherwise yes unpins and no does nothing. Each unpin
 * runs on the injected background executor.
 */
package com.quaroria.jones.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.FilteredCollection.PinState;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.operation.pinning.PinCollectionOperationList;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment {
    
    /**
     * Both collectionElement and collection are dereferenced, so neither may be null; a null
     * activity or fragment manager skips the call.
     */
    public static void showDialog(Activity activity, CollectionElement collectionElement, FilteredCollection collection) {
        FragmentManager fm = null;
        if(activity != null)
        {
            fm = activity.getFragmentManager();
        }
        if(fm != null) {
            Fragment previous = fm.findFragmentByTag("PinCollectionDialog");
            if(previous == null) {
                // Show a confirm dialog asking the user whether to unpin the collection or not
                DialogFragment fragment = new PinCollectionDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("collectionElementId", collectionElement.getId());
                bundle.putString("collectionId", collection.getId());
                fragment.setArguments(bundle);
                fragment.show(fm, "PinCollectionDialog");
                // Executing now makes the tag visible at once, so repeated taps do not open a
                // second confirmation.
                fm.executePendingTransactions();
            } else {
                // The dialog is already shown, do nothing.
            }
        }
    }

    /**
     * Null until onAttach() injects them; onCreateDialog() and the button handlers depend on them.
     */
    @Inject PinManager _pinManager;
    @Inject BackgroundExecutor _executor;
    @Inject CollectionEvents _collectionEvents;
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Loaded in onCreateDialog() and captured by the button listeners and background tasks.
     */
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    
    public PinCollectionDialogFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hack to inject this class manually
        MainApplication app = (MainApplication) activity.getApplicationContext();
        app.getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the CollectionElement Id from the arguments bundle
        
        Bundle bundle = getArguments();
        
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }
        
        // -1 is the "missing" sentinel, so an element whose real id were -1 would be rejected.
        // equals(-1) boxes -1 and compares values.
        Integer collectionElementId = bundle.getInt("collectionElementId", -1);
        if (!collectionElementId.equals(-1)) {
            // The query runs while holding CollectionElement.DATABASE_LOCK, the same monitor any
            // other code that synchronizes on it uses.
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    _collectionElement = (CollectionElement) CollectionElement.getDao().queryForId(collectionElementId);
                } catch (SQLException e) {
                }
            }
        } else {
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        }
        
        String collectionId = bundle.getString("collectionId");
        if (collectionId != null) {
            // The filtered collection is used unchecked below, so this lookup must find the
            // collection.
            _collection = _databaseUtils.getFilteredCollection(collectionId);
        } else {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }
        
        String message;
        int positiveBtnCaptionResourceId, negativeBtnCaptionResourceId;
        // Final so the anonymous listeners can capture it. True means yes retries the pin and no
        // unpins.
        final Boolean shouldResume;
        
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        
        // The checks run in this order: pinned, then pinned with an error, then the pin
        // operation's state.
        if (_collection.isPinStateSet(PinState.PINNED)) {
            shouldResume = false;
            
            // The collection title is substituted into the resource string's format specifier.
            message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
            
        } else if (_collection.isPinStateSet(PinState.PINNED_WITH_ERROR)) {
            message = getResources().getString(R.string.repin_failed_collection_content_not_found);
            shouldResume = true;
            
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
            
        } else {
            // A missing operation, or one in any state other than FAILED, falls through to the
            // in-progress unpin prompt.
            PinCollectionOperationList pinOperation = _pinManager.getPinOperation(_collection);
            if (pinOperation != null && OperationState.FAILED == pinOperation.getState()) {
                Throwable t = pinOperation.getThrowable();
                // A failure is shown as "no internet" only for a DistributionException carrying
                // NETWORK_UNAVAILABLE; any other throwable, including null, gets the
                // content-not-found message.
                if (t instanceof DistributionException 
                        && ((DistributionException)t).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                    message = getResources().getString(R.string.repin_failed_collection_no_internet);
                    
                } else {
                    message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                }
                
                // The error code is logged only when the throwable is a DistributionException, and
                // null otherwise.
                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", 
                        message, t, (t instanceof DistributionException) ? ((DistributionException)t).getErrorCode() : null
                );
                
                shouldResume = true;
                
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            } else {
                shouldResume = false;
                
                message = getResources().getString(R.string.unpin_inprogress_collection);
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
        }
        
        // Messages are parsed as HTML, so the string resources may carry markup.
        adBuilder.setMessage(Html.fromHtml(message));
        
        adBuilder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The retry calls pinCollection() directly on the click thread, while unpinning
                // goes to the executor.
                if (shouldResume) {
                    _pinManager.pinCollection(_collectionElement, _collection);
                    
                } else {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The state is read when the task runs, not when the button is
                            // clicked. A download-cancellation event is tracked only if the pin is
                            // still in progress then.
                            if (_collection.isPinStateSet(PinState.PIN_IN_PROGRESS)) {
                                _collectionEvents.trackDownloadTerminatedByUserCancellation(_collection);
                            }
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                
                dialog.dismiss();
            }
        });
        
        adBuilder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // No only unpins when the dialog offered a retry; in the other cases it just
                // closes and leaves the pin state unchanged.
                if (shouldResume) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                
                dialog.dismiss();
            }
        });
        
        AlertDialog ad = adBuilder.create();
        // show() creates the dialog's views, which is why the message TextView can be found and
        // centered right after; before this call findViewById would not find it.
        ad.show();
        TextView message1 = (TextView)ad.findViewById(android.R.id.message);
        message1.setGravity(Gravity.CENTER);
        return ad;
    }
}
