/*
 * Exception for failures in model objects. Only SEARCH_COLLECTION_NO_RESULTS maps to a localized
 * message for users.
 */
package com.quaroria.jones.operation.exceptions;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.ViewerException;
import com.quaroria.jones.ViewerExceptionCode;

public class ModelObjectException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public ModelObjectException(ViewerExceptionCode errorCode, String msg,
                                Throwable cause) {
        super(errorCode, msg, cause);
    }

    @Override
    public String getUserFacingErrorMessage() {
        switch (getErrorCode()) {

            case SEARCH_COLLECTION_NO_RESULTS:
                return MainApplication.getResourceString(R.string.no_results_found);
            default:
                // Any other code gets this fixed English text rather than a resource string.
                return "Unknown Model Object Exception";
        }
    }
}
