/*
 * Shows a full-window paywall for one collection and closes it once the user signs in or gains an
 * entitlement that matches one of the collection's product ids. showDialog() adds at most one
 * instance under the "PaywallDialog" tag and passes only the collection id, so the fragment
 * reloads the collection itself. onAttach() injects the fields from the application graph, which
 * must happen before onCreateDialog() uses them. onCreateDialog() builds the view and subscribes
 * two handlers to signals, and onDestroyView() unsubscribes them, so a subscription lasts as long
 * as the dialog's view.
 */
package com.quaroria.jones.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {
    
    /**
     * A null activity or fragment manager makes this a no-op; collection must be non-null because
     * its id is read.
     */
    public static void showDialog(Activity activity, Collection collection) {
        FragmentManager fm = null;
        if(activity != null)
        {
            fm = activity.getFragmentManager();
        }
        if(fm != null) {
            // The tag lookup keeps a second call from stacking another paywall on top of the
            // first.
            Fragment previous = fm.findFragmentByTag("PaywallDialog");
            if(previous == null) {
                DialogFragment fragment = new PaywallDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("collectionId", collection.getId());
                fragment.setArguments(bundle);
                fragment.show(fm, "PaywallDialog");
                // Runs the show transaction now, so a quick second call finds the fragment by tag
                // instead of adding a duplicate.
                fm.executePendingTransactions();
            } else {
                // The dialog is already shown, do nothing.
            }
        }
    }
    
    public static void dismissDialog(Activity activity) {
        FragmentManager fm = null;
        if(activity != null)
        {
            fm = activity.getFragmentManager();
        }
        if(fm != null) {
            // The cast relies on the "PaywallDialog" tag being used only for a DialogFragment;
            // with no match nothing happens.
            DialogFragment previous = (DialogFragment) fm.findFragmentByTag("PaywallDialog");
            if(previous != null)
            {
                previous.dismiss();
            }
        }
    }
    
    /**
     * These fields stay null until onAttach() runs the graph injection, and the adapter in this
     * package sets them directly.
     */
    @Inject ViewFactory _viewFactory;
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject DatabaseUtils _databaseUtils;
    
    /**
     * Set in onCreateDialog() and read by the entitlements handler; while it is null that handler
     * ignores every event.
     */
    private Collection _collection = null;
    
    private PaywallView _paywallView = null;
    
    public PaywallDialogFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hack to inject this class manually
        MainApplication app = (MainApplication) activity.getApplicationContext();
        // The fields are filled here rather than through the constructor because the framework
        // creates fragments itself, including on re-creation.
        app.getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the Collection Id from the arguments bundle
        
        Bundle bundle = getArguments();
        
        // Arguments come only from showDialog(), so a missing bundle or id means the fragment was
        // created some other way.
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }
        
        String collectionId = bundle.getString("collectionId");
        if (collectionId != null) {
            _collection = _databaseUtils.getCollection(collectionId);
        } else {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        Dialog result = null;
        // The translucent, title-less theme lets the paywall view take the whole window over the
        // activity.
        result = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        // The same collection object is passed as both of the last two arguments.
        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);
        
        // We need to track authentication changed events to dismiss the view
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        
        // We need to track entitlement changed events to dismiss the view
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        
        // Call an explicit authentication model changed after adding our own listener
        _paywallView.updateAuthenticationState();
        
        result.setContentView(_paywallView);
        // Pan mode shifts the window instead of resizing it when the keyboard opens.
        result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        result.setCanceledOnTouchOutside(true);
        
        return result;
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // Removal mirrors the adds in onCreateDialog(); without it the signals would keep calling
        // a fragment whose dialog is gone.
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }
    
    /**
     * Only an "isSignedIn" change that leaves the user signed in closes the dialog; signing out
     * leaves it open, and other property names are skipped. dismissAllowingStateLoss() lets the
     * dismissal happen even after the activity has saved its state.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> propertyChange : data) {
                if (propertyChange.getPropertyName().equals("isSignedIn")) {
                    if (_authenticationModel.isSignedIn()) {
                        PaywallDialogFragment.this.dismissAllowingStateLoss();
                    }
                }
            }
        }
    };
    
    /**
     * disjoint() is false when the two lists share any element. For example, entitlements
     * ["a","b"] and product ids ["b"] share "b", so the dialog closes, while an empty entitlements
     * list never closes it.
     */
    final private Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> entitlements) {
            
            if (_collection != null) {
                //if the collection paywall Ids contains any of the entitlements now then we must be entitled
                 if (!Collections.disjoint(entitlements, _collection.getProductIds()))
                 {
                     PaywallDialogFragment.this.dismissAllowingStateLoss();
                 }
            }
        }
    };
    
}
