/*
 * TextWatcher tied to one view id and its error message. After every edit it calls
 * clearTransientError on the owning NativeAuthenticationFragment, passing the view id, itself and
 * the error text. The other two callbacks do nothing.
 */
package com.quaroria.jones.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {

    private String _errorText = null;
    private int _myViewId = -1;
    private NativeAuthenticationFragment _authFragment = null;

    public ErrorClearingTextWatcher(NativeAuthenticationFragment fragment, int id, String myError) {
        _authFragment = fragment;
        _myViewId = id;
        _errorText = myError;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every change, not only the first one; the watcher passes itself so the fragment
        // knows which watcher is making the call.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);

    }

    /**
     * Exposes the message this watcher was created with, so callers can tell which error it
     * belongs to.
     */
    public String getErrorText() {
        return _errorText;
    }

}
