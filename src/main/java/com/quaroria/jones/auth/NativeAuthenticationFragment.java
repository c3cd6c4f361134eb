package com.quaroria.jones.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.articlemodel.parser.OverlayType;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.SignInOperation;
import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.utils.NetworkUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * Class to control construction and rendering of the user authentication UI.
 */
public class NativeAuthenticationFragment extends DialogFragment {

	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;

	@Inject NetworkUtils _networkUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject AuthenticationModel _authenticationModel;
	@Inject EntitlementService _entitlementService;
	@Inject SettingsService _settingsService;

	private View _view = null;
	private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

	private boolean _progressDialogShowing = false;
	private AuthenticationHandler _handler = null;
	private Uri _createAccountUrl = null;
	private Uri _forgotPasswordUrl = null;

	public NativeAuthenticationFragment() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Main static method to be called to get the show ball rolling.
	 * @param activity of the auth dialog.
	 */
	public static void showAuthenticationDialog(Activity activity) {
		FragmentManager manager = null;
		if (activity == null) {
			manager = null;
		} else {
			manager = activity.getFragmentManager();
		}

		// The "AuthDialog" tag check keeps repeated calls from stacking a second dialog; a null
		// activity or manager makes the call a no-op.
		if (manager != null && manager.findFragmentByTag("AuthDialog") == null) {
			NativeAuthenticationFragment dialog = new NativeAuthenticationFragment();
			dialog.show(manager, "AuthDialog");
			// Runs the show transaction now, so a second call right after this one already finds
			// the tag and returns.
			manager.executePendingTransactions();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Set the dialog title
		builder.setTitle(getResources().getString(R.string.authenticationDialogTitle));

		// Set up our click handler for the button.
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

		// We're passing null in as the parent view here on purpose, since it's in a dialog.
		_view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);

		Button button = (Button) _view.findViewById(R.id.auth_button_positive);
		button.setOnClickListener(_signInButtonClickListener);
		EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
		passwordInput.setOnEditorActionListener(_doneButtonHandler);
		// A null URL or one without a scheme hides the link and stores null, so the click listener
		// is only attached when a usable Uri exists.
		_forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password, _entitlementService.getForgotPasswordUrl(), _forgotPasswordListener);
		_createAccountUrl = connectWebLink(R.id.auth_create_account, _entitlementService.getCreateAccountUrl(), _createAccountListener);

		// Only transient errors are restored here, as watchers keyed by field id; the error text
		// itself lives in the restored view state.
		if (savedInstanceState != null) {
			restoreTextWatchers(savedInstanceState);

			// The progress dialog itself is not reshown here; onResume reattaches to the instance
			// the fragment manager restored under "AuthProgressDialog".
			if (savedInstanceState.getBoolean("progressDialogShowing")) {
				_progressDialogShowing = true;
			}
		}

		builder.setView(_view);

		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so a missing network shows its error straight away and a returning
		// network clears exactly that message.
		validateNetwork();

		EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
		authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the user focuses out of the authentication id box, we want to validate the input there.
				if (!hasFocus) {
					validateAuthIdInput();
				}
			}
		});

		EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The only thing we need to do on focus here is to make sure they entered a password.
				// Focusing out of the box is the best opportunity to do this.
				if (!hasFocus) {
					validatePasswordInput();
				}
			}
		});

		// If the progress dialog was showing, then we have to line it back up.
		if (_progressDialogShowing) {
			AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
			dialog.setAuthFragment(this);

			// This is where we make sure that we don't miss any auth updates that happened when we weren't looking.
			// If we get to here, let's see what our model thinks is happening...
			Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();
			// A sign-in operation that has not failed is still live, so the handler reattaches and
			// waits for it. Any other state, including no operation, means it ended while paused:
			// the dialog is closed and the handler gets a null result.
			if (op instanceof SignInOperation && op.getState() != OperationState.FAILED)
			{
				// Still going, carry on.
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
				_handler.attach();
			} else {
				// The auth finished while we weren't looking.
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
				dismissProgressDialog();
				_handler.respondToAuthentication(null);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save off our text watchers and error messages
		for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
			int resourceId = _viewsWithTextWatchers.keyAt(i);
			String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();
			savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
		}

		if (_progressDialogShowing) {
			savedInstanceState.putBoolean("progressDialogShowing", true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with attach in onResume, so the handler gets no authentication updates while the
		// fragment is paused.
		_handler.detach();
	}

	/**
	 * Call to get the authentication id that was entered by the user.
	 */
	public String getAuthId() {
		EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
		return authIdInput.getText().toString();
	}

	/**
	 * Call to get the password that was entered by the user.
	 */
	public String getPassword() {
		EditText passwordInput = (EditText)_view.findViewById(R.id.auth_edit_password);
		return passwordInput.getText().toString();
	}

	/**
	 * Show an error to the user at any time.
	 * @param error the message to be displayed to the user
	 * @return true if the message was displayed to the user, false if there was already
	 * an error displayed.
	 */
	public boolean showError(String error) {
		boolean errorDisplayed = false;
		TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);

		// Only display an error if there isn't already one there.
		if (errorView.getText() == null || errorView.getText().length() < 1) {
			errorView.setText(error);
			errorDisplayed = true;
		}
		return errorDisplayed;
	}

	/**
	 * Remove the displayed error message.
	 * @param errorText the error message to be cleared, if still displayed.
	 * @return true if the error was cleared, false otherwise.
	 */
	public boolean clearError(String errorText) {
		boolean errorCleared = false;
		TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);
		// Clears only when the shown text equals errorText, so an unrelated error that replaced it
		// stays visible.
		if (errorView.getText() != null && errorView.getText().equals(errorText)) {
			errorView.setText("");
			errorCleared = true;
		}
		return errorCleared;
	}

	/**
	 * Call to clear any error message that is currently displayed.
	 * @return true if there was an error currently displayed.
	 */
	public boolean clearError() {
		boolean errorCleared = false;
		TextView errorView = (TextView)_view.findViewById(R.id.auth_error_text);
		if (errorView.getText() != null && errorView.getText().length() > 0) {
			errorView.setText("");

			// Removing any transient error messages as well.
			for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
				int resourceId = _viewsWithTextWatchers.keyAt(i);
				ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);
				removeTextWatcher(resourceId, tw);
			}

			errorCleared = true;
		}
		return errorCleared;
	}

	/**
	 * Call to display a transient error, which will be cleared once the user modifies any of the fields.
	 * @param error the error message to be displayed.
	 */
	public void showTransientError(String error) {
		if (showError(error)) {
			addClearingTextWatcher(R.id.auth_edit_id, error);
			addClearingTextWatcher(R.id.auth_edit_password, error);
		}
	}

	/**
	 * Call to display a transient error, indicating that the input provided by the user is in invalid.
	 * @param error the error message to be displayed.
	 * @param editTextId the resource id of the input field that should be tracked for modification.
	 */
	public void showTransientError(String error, int editTextId) {
		if (showError(error)) {
			addClearingTextWatcher(editTextId, error);
		}
	}

	/**
	 * CLears the transient message and text watcher.
	 * @param editTextId Resource ID of the field with the watcher.
	 * @param textWatcher The text watcher to disconnect
	 * @param errorText Expected message to be found on the screen.
	 */
	public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String errorText) {
		// The map entry is deleted only when this watcher's message was still the one displayed.
		if (clearError(errorText)) {
			_viewsWithTextWatchers.delete(editTextId);
			removeTextWatcher(editTextId, textWatcher);
		}
	}

	/**
	 * Ensures that the user provided input in the authentication id field.
	 * @return true if the input was valid
	 */
	private boolean validateAuthIdInput() {
		EditText authIdInput = (EditText)_view.findViewById(R.id.auth_edit_id);
		boolean hasId = !Strings.isNullOrEmpty(authIdInput.getText().toString());

		if (!hasId) {
			showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
		}

		return hasId;
	}

	/**
	 * Ensures that the user provided input in the password field.
	 * @return true if the input was valid
	 */
	private boolean validatePasswordInput() {
		final String password = getPassword();
		boolean hasPassword = password != null && password.length() > 0;
		if (!hasPassword) {
			showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
		}
		return hasPassword;
	}

	/**
	 * Validates that we have a network to use for authentication.
	 * @return true if the network is useable.
	 */
	private boolean validateNetwork() {
		String noNetworkError = getResources().getString(R.string.authenticationNoNetwork);
		boolean hasNetwork = _networkUtils.isOnline();

		if (!hasNetwork) {
			showError(noNetworkError);
		} else {
			clearError(noNetworkError);
		}
		return hasNetwork;
	}

	/**
	 * Ensures that the authentication is a valid one, and that the user has entered
	 * everything that's required.
	 * @return true if the information entered is valid and complete.
	 */
	public boolean isReadyToStartAuthentication() {
		// Short-circuit order matters: with no network the id and password checks never run, so no
		// field error can take the error slot first.
		return (validateNetwork() && validateAuthIdInput() && validatePasswordInput());
	}

	/**
	 * Displays the authentication in progress dialog.
	 */
	public void showProgressDialog() {		
		AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
		dialog.setAuthFragment(this);
		dialog.show(getFragmentManager(), "AuthProgressDialog");
		_progressDialogShowing = true;

		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
	}

	/**
	 * Removes the authentication in progress dialog, if it's displayed.
	 */
	public void dismissProgressDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			AuthProgressDialog dialog = (AuthProgressDialog) fragmentManager.findFragmentByTag("AuthProgressDialog");
			if (dialog != null) {
				// State loss is allowed because this can be called from onResume catch-up and
				// other async paths where committing a normal dismiss could throw after state is
				// saved.
				dialog.dismissAllowingStateLoss();
			} else {
				DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
			}
		} else {
			DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
		}
		// Runs even when no dialog or manager is found, so the handler is always detached and the
		// flag reset.
		cleanupAfterDialog();
	}

	/**
	 * Cleans up the authentication dialog after the progress dialog interferes.
	 */
	public void cleanupAfterDialog() {
		_handler.detach();
		_progressDialogShowing = false;
	}

	/**
	 * Puts text watchers back in place based on what's in the bundle.
	 * @param savedInstanceState bundle with a serialized error message in it.
	 */
	private void restoreTextWatchers(Bundle savedInstanceState) {
		restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
		restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
	}

	/**
	 * If an error was saved to a text field, put it back.
	 * @param savedInstanceState the bundle with error info saved in it.
	 * @param editTextId The resource ID of the text edit to be restored.
	 */
	private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
		String errorMsg = savedInstanceState.getString(Integer.toString(editTextId));
		if (errorMsg != null) {
			addClearingTextWatcher(editTextId, errorMsg);
		}
	}

	/**
	 * Adds a TextWatcher to the view with the given ID. The purpose of the text watcher is to clear
	 * the error message that's caused by the user entering invalid information as soon as the user
	 * has had a chance to correct the problem.
	 * @param id the resource id of the view with the error.
	 * @param error the error text to clear.
	 */
	private void addClearingTextWatcher(int id, String error) {
		EditText view = (EditText)_view.findViewById(id);
		addClearingTextWatcherToView(view, error);
	}

	/**
	 * Adds a TextWatcher to the view with the given ID. The purpose of the text watcher is to clear
	 * the error message that's caused by the user entering invalid information as soon as the user
	 * has had a chance to correct the problem.
	 * @param view the view with the error.
	 * @param error the error text to clear.
	 */
	private void addClearingTextWatcherToView(EditText view, String error) {
		// The new watcher is added before the old one is taken off, and the old removal is posted,
		// so for a moment both listen on the view.
		ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(NativeAuthenticationFragment.this, view.getId(), error);
		view.addTextChangedListener(tw);

		// Let's look for an old TextWatcher first, if it's still hanging out.
		ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());
		if (oldTw != null) {
			removeTextWatcher(view.getId(), oldTw);
			DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), error);
		}
		_viewsWithTextWatchers.put(view.getId(), tw);
	}

	/**
	 * Removes a given watcher from a given view, posted to the view's message queue.
	 *  @param editTextId the view to operate on
	 *  @param textWatcher the watcher to remove 
	 */
	private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
		final EditText foundView = (EditText)_view.findViewById(editTextId);
		// Removal is posted to the view's queue because this can run from inside a watcher
		// callback, while the view is still iterating its listeners.
		foundView.post(new Runnable() {
			@Override
			public void run() {
				foundView.removeTextChangedListener(textWatcher);
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
			}
		});
	}

	/**
	 * The user has clicked the forgot password button. We'll take them there to see 
	 * if they can reset it.
	 */
	private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
		}
	};

	/**
	 * The user has clicked the create account button. We'll take them there.
	 */
	private View.OnClickListener _createAccountListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
		}
	};

	/**
	 * Starts authentication when the user hits the sign in button.
	 */
	private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_handler.handleAuthentication();
		}
	};

	/**
	 * Hooks up an auth request when the user hits the done button on the keyboard.
	 */
	private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done on the soft keyboard or a hardware Enter both start sign-in; a null event means
			// the action came from the input method. Returning false leaves default handling, such
			// as hiding the keyboard, in place.
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				_handler.handleAuthentication();
			}
			return false;
		}
	};

	/**
	 * Wires up an existing control to clicking it with an event.
	 * @param linkId the resource id of the link view
	 * @param destinationUrl the dest of the URI
	 * @param listener the listener for the control
	 * @return the parsed uri, or null if the link was hidden
	 */
	private Uri connectWebLink(int linkId, String destinationUrl, View.OnClickListener listener) {
		Uri uri = null;
		TextView uiLink = (TextView)_view.findViewById(linkId);
		if (destinationUrl != null) {
			uri = Uri.parse(destinationUrl);
			if (uri != null && uri.getScheme() != null) {
				uiLink.setOnClickListener(listener);
			} else {
				uiLink.setVisibility(View.GONE);
				uri = null;
			}
		} else {
			uiLink.setVisibility(View.GONE);
		}
		return uri;
	}
}
