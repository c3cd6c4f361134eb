/*
 * Failure while fetching distributed content, carrying the URL and HTTP response code that were
 * involved. The constructor folds both into the message, and the user-facing text is picked from
 * the error code.
 */
package com.quaroria.jones.operation.exceptions;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.ViewerException;
import com.quaroria.jones.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException {
    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode errorCode, String msg,
                                 Throwable cause, URL url, int responseCode) {
        // The msg is used as given with no separator added; for example msg "Failed. ", a null url
        // and code 404 give "Failed. URL: Unknown, ResponseCode: 404".
        super(errorCode, msg + "URL: " + (url == null ? "Unknown" : url.toString()) + ", ResponseCode: " + responseCode, cause);
        _url = url;
        _responseCode = responseCode;
    }

    public URL getUrl() {
        return _url;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        // Three codes get their own localized strings; every other code falls back to the
        // issue-list update error string.
        switch (getErrorCode()) {

            case BAD_RESPONSE:
                return MainApplication.getResourceString(R.string.download_failed);
            case NOT_FOUND:
                return MainApplication.getResourceString(R.string.content_not_found);
            case INVALID_TICKET:
                return MainApplication.getResourceString(R.string.update_error_invalid_ticket);
            default:
                return MainApplication.getResourceString(R.string.update_error_issue_list);
        }
    }
}
