/*
 * Wraps an AuthenticationProvider and republishes its property changes on the model's own change
 * signal, under renamed properties. The constructor subscribes to the provider. When the
 * authenticated flag flips, the handler flags restricted collections for auto update, dispatches
 * isSignedIn, and on sign-out unpins collections and restarts the app at the top-level content.
 * signIn and signOut start operations on the background executor. OperationOwnerDelegate tracks a
 * single state-changing operation, and a new operation is refused while one is current. The
 * injected fields are assigned only after construction, so the handler depends on them being set
 * before the provider first dispatches.
 */
package com.quaroria.jones.auth;

import android.content.Intent;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.controller.LoadAt;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationOwner;
import com.quaroria.jones.operation.OperationOwnerDelegate;
import com.quaroria.jones.operation.SignInOperation;
import com.quaroria.jones.operation.SignOutOperation;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationModel implements OperationOwner {
    /**
     * Assigned by injectMembers after the constructor returns, so these are null inside the
     * constructor.
     */
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject PinManager _pinManager;
    @Inject DatabaseUtils _databaseUtils;
    @Inject SettingsService _settingsService;

    private final AuthenticationProvider _authenticationProvider;
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
    /**
     * The delegate records the current state-changing operation; this override republishes each
     * change of it as a currentStateChangingOperation property change carrying the old and new
     * operation.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null) {

        @Override
        protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {
            _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, AuthModelPropertyNames.CURRENT_STATE_CHANGING_OPERATION, oldOperation, newOperation));
        }
    };

    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            // Maps provider property names to model names: isAuthenticated becomes isSignedIn,
            // isAuthenticationEnabled becomes hasAuthentication, and any other name is ignored.
            if(change.getPropertyName().equals(AuthModelPropertyNames.IS_AUTHENTICATED)) {
                // In preview mode no collections are flagged, but the isSignedIn change is still
                // dispatched.
                if (!_settingsService.isPreview()) {
                    // The new value is unboxed from Object, so a null value here would throw a
                    // NullPointerException.
                    if ((Boolean) change.getNewValue()) {
                        markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate();
                    } else {
                        markRestrictedContentToForceAutoUpdate();
                    }
                }
                // Listeners are notified after the collections are flagged but before unpinning
                // and navigation on sign-out.
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, AuthModelPropertyNames.IS_SIGNED_IN, change.getOldValue(), change.getNewValue()));

                //when we log out, unpin all non-entitled collections
                if (!(Boolean)change.getNewValue()) {
                    _pinManager.unpinNonEntitledCollections();

                    //now navigate to the top level
                    Publication current = (Publication) MainApplication.getPublication().getCurrent();
                    CollectionElement topLevel = current.getTopLevelContent();
                    LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevel.getId());
                    Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
                    intent.putExtra("load_at", loadAt);
                    // NEW_TASK is required when starting an activity from the application context;
                    // CLEAR_TASK removes the existing activities, so back navigation cannot return
                    // to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    MainApplication.getAppContext().startActivity(intent);
                }
            } else if (change.getPropertyName().equals(AuthModelPropertyNames.IS_AUTHENTICATION_ENABLED)) {
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, AuthModelPropertyNames.HAS_AUTHENTICATION, change.getOldValue(), change.getNewValue()));
            }
        }
    };

    @Inject
    public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        // Field initializers run before the constructor body, so _authenticationChangedHandler is
        // already non-null when it is added to the provider's signal.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    public SignInOperation signIn(String username, String password) {
        // Only one state-changing operation may run at a time; callers get null while one is
        // current and must handle that.
        if(getCurrentStateChangingOperation() != null) return null;

        SignInOperation op = _operationFactory.createSignIn(this, username, password);
        try {
            // A DoubleStartException is logged and turned into a null result, the same as the busy
            // case.
            op.start(_executor);
        } catch(Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            return null;
        }

        return op;
    }

    public SignOutOperation signOut() {
        // Same guard as signIn: returns null while any state-changing operation, sign-in or
        // sign-out, is current.
        if(getCurrentStateChangingOperation() != null) return null;

        SignOutOperation op = _operationFactory.createSignOut(this);
        try {
            op.start(_executor);
        } catch(Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            return null;
        }

        return op;
    }

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isAuthenticationUsingWebView() {
        return _authenticationProvider.isAuthenticationUsingWebView();
    }

    public boolean hasAuthentication() {
        return _authenticationProvider.isAuthenticationEnabled();
    }

    public void markRestrictedContentToForceAutoUpdate(){
        // Loads every unversioned reference collection that has a hash, sets the flag and persists
        // each one in the background; an empty list changes nothing.
        List<UnversionedReference> allUnverRefColl = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();
        // The raw List is iterated as UnversionedReference<FilteredCollection>, an unchecked
        // conversion.
        for(UnversionedReference<FilteredCollection> unversionedReference : allUnverRefColl) {
            unversionedReference.setForceAutoUpdate(true);
            unversionedReference.backgroundPersist();
        }
    }

    public void markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate() {
        // Called when the provider reports authentication; it sets both the visibility-update flag
        // and the auto-update flag on each collection before persisting it.
        List<UnversionedReference> allUnverRefColl = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();
        for(UnversionedReference<FilteredCollection> unversionedReference : allUnverRefColl) {
            unversionedReference.setTryAutoVisibilityUpdate(true);
            //sets up any restricted collections to auto update as soon as we login
            unversionedReference.setTryAutoUpdate(true);
            unversionedReference.backgroundPersist();
        }
    }

    /**
     * The provider-side names must equal what the provider puts in its PropertyChange events,
     * since the handler matches them with equals.
     */
    private static class AuthModelPropertyNames {
        public static final String IS_SIGNED_IN = "isSignedIn";
        public static final String IS_AUTHENTICATED = "isAuthenticated";
        public static final String IS_AUTHENTICATION_ENABLED = "isAuthenticationEnabled";
        public static final String HAS_AUTHENTICATION = "hasAuthentication";
        public static final String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";
    }


}
