/*
 * Shows an indeterminate progress dialog while a sign-in runs. Cancelling it tells the linked
 * NativeAuthenticationFragment to clean up through cleanupAfterDialog.
 */
package com.quaroria.jones.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quaroria.jones.R;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

/**
 * Spinner shown over the sign-in dialog while a sign-in runs. Cancelling it stops the sign-in
 * dialog from waiting for the result; the sign-in itself goes on.
 */
public class AuthProgressDialog extends DialogFragment {

    /**
     * Set by the caller with setAuthFragment. While it is null, cancelling only logs.
     */
    private NativeAuthenticationFragment _authFragment = null;

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.authenticationDialogTitle));
        // Only taps outside are ignored. A cancel that does happen still reaches onCancel below.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The base DialogFragment handling runs before the sign-in fragment is told.
        super.onCancel(dialog);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth progress dialog cancelled.");
        if (_authFragment != null) {
            _authFragment.cleanupAfterDialog();
        }
    }
}
