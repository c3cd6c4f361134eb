package com.quaroria.jones.auth;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.ViewerException;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.SignInOperation;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Handler implementation of AuthenticationHandler. It (along with its
 * factory) handles connecting to/disconnecting from the model and communicating
 * with the Fragment.
 */
public class AuthenticationHandler {

    /**
     * AuthenticationHandlers should really only be created by the
     * {@link AuthenticationHandlerFactory}.
     *
     * @param authFragment - the fragment this handler serves; must not be null
     */
    protected AuthenticationHandler(NativeAuthenticationFragment authFragment) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // Checked up front, because every later method dereferences _authFragment without a check.
        if (authFragment == null) {
            throw new IllegalArgumentException(
                "AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        _authFragment = authFragment;
    }

    public void handleAuthentication() {
        _authFragment.clearError();

        if (_authFragment.isReadyToStartAuthentication()) {
            // The dialog is shown before sign-in starts and is always dismissed in
            // respondToAuthentication.
            _authFragment.showProgressDialog();
            // attach runs before signIn so a change to currentStateChangingOperation made during
            // signIn is also seen.
            attach();

            // kick off the signIn request and subscribe to get the response
            final SignInOperation op = _authenticationModel.signIn(
                _authFragment.getAuthId(),
                _authFragment.getPassword());

            // signIn may return null; completion is then caught only if _changeHandler sees a new
            // sign-in operation.
            if (op != null) {
                // The same handler may also be added once through _changeHandler; the Signal
                // implementation decides whether it then runs twice.
                op.getWorkDoneSignal().add(_signInDoneHandler);
            }
        }
    }

    public void attach() {
        _authenticationModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _authenticationModel.getChangedSignal().remove(_changeHandler);

        // Unsubscribes from any sign-in still in progress, so a late completion does not reach a
        // detached fragment.
        final Operation<?> oldOp = _authenticationModel
                .getCurrentStateChangingOperation();
        if (oldOp instanceof SignInOperation) {
            ((SignInOperation) oldOp).getWorkDoneSignal().remove(
                _signInDoneHandler);
        }
    }

    /**
     * Respond to authentication success or failure. This method will always
     * first call dismissProgressDialog on the Fragment bound to this
     * handler.
     *
     * @param throwable - if non-null indicates that authentication has failed
     */
    public void respondToAuthentication(Throwable throwable) {

        _authFragment.dismissProgressDialog();

        // The outcome is decided by model state; throwable only chooses between the two error
        // messages.
        if (_authenticationModel.isSignedIn()) {
            // signed in, so the authentication fragment is no longer needed
            _authFragment.dismissAllowingStateLoss();
        } else {
            // Only a ViewerException marked temporary gets the temporary-failure message; null and
            // other errors get the other one.
            if (throwable instanceof ViewerException
                    && ((ViewerException) throwable).temporary) {
                _authFragment.showTransientError(MainApplication.getResourceString(R.string.authenticationFailedTemporary));
            } else {
                _authFragment.showTransientError(MainApplication.getResourceString(R.string.authenticationFailedNotTemporary));
            }
        }
        // Runs on every path, so the handler stops listening after each attempt.
        detach();
    }

    /**
     * Handle change to the authentication model's properties. When the model's
     * current state changing operation becomes a sign-in operation, subscribes
     * to its completion so that {@link #respondToAuthentication} gets called.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>>
        _changeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {

            public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                for (final PropertyChange<AuthenticationModel> change : data) {
                    // Only the currentStateChangingOperation property is acted on; other property
                    // changes are ignored.
                    if (change.getPropertyName().equals("currentStateChangingOperation")) {
                        final Operation<?> currentOp = _authenticationModel.getCurrentStateChangingOperation();
                        if (currentOp instanceof SignInOperation) {
                            ((SignInOperation) currentOp).getWorkDoneSignal().addOnce(_signInDoneHandler);
                        }
                    }
                }
            }
        };

    /**
     * Private handler method to respond to the operation getting finished to
     * process the authentication then launch. This method will simply send
     * whether or not the result succeeded to the UI thread, where
     * {@link #respondToAuthentication} will be called.
     */
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {

        @Override
        public void onDispatch(Operation<Void> operation) {
            // Read on the dispatching thread, then passed to the UI thread, where all fragment
            // calls are made.
            final Throwable throwable = operation.getThrowable();
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    respondToAuthentication(throwable);

                }
            });
        }
    };

    // Injected members

    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    SettingsService _settingsService;
    @Inject
    ThreadUtils _threadUtils;

    private final NativeAuthenticationFragment _authFragment;
}
