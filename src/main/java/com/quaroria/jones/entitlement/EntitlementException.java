/*
 * Entitlement-specific ViewerException whose user-facing message is a localized resource string
 * chosen by error code.
 */
package com.quaroria.jones.entitlement;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.ViewerException;
import com.quaroria.jones.ViewerExceptionCode;

public class EntitlementException extends ViewerException {

    private static final long serialVersionUID = 1L;

    /**
     * @see ViewerException#ViewerException(ViewerExceptionCode, String, boolean)
     */
    public EntitlementException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
        super(errorCode, msg, isTemporary);
    }

    /**
     * @see ViewerException#ViewerException(ViewerExceptionCode, String)
     */
    public EntitlementException(ViewerExceptionCode errorCode, String msg) {
        super(errorCode, msg);
    }

    /**
     * @see ViewerException#getUserFacingErrorMessage()
     */
    @Override
    public String getUserFacingErrorMessage() {
        String errorMessage = null;

        // Only INVALID_PURCHASE, INVALID_CREDENTIALS and PROJECT_CONFIGURATION map to a message;
        // every other code falls to default and returns null, so callers must handle a missing
        // message.
        switch (getErrorCode()) {
        case INVALID_PURCHASE:
            errorMessage = MainApplication.getResourceString(R.string.alert_invalid_purchase);
            break;

        case INVALID_CREDENTIALS:
            errorMessage = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
            break;

        case PROJECT_CONFIGURATION:
            errorMessage = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
            break;

        default:
            break;
        }

        return errorMessage;
    }
}
