package com.quaroria.jones;

/**
 * A parent class of all viewer exceptions.
 */
public abstract class ViewerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ViewerExceptionCode _errorCode;

    /**
     * A boolean to signal a temporarily error
     */
    public boolean temporary = false;

    /**
     * The code is added to the message, so a message "m" with INVALID_MD5 reads "m (Code
     * INVALID_MD5)", using the enum name.
     */
    public ViewerException(ViewerExceptionCode errorCode, String msg) {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable cause) {
        super(msg + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    /**
     * The only constructor that can mark the error as temporary; the other two leave it false.
     */
    public ViewerException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    /**
     * Gets the error code
     * 
     * @return the error code.
     */
    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    /**
     * Provides a localized error message for this exception. Subclasses can override this to
     * customize the message.
     * 
     * @return return null, if no user facing error message is available.
     */
    public String getUserFacingErrorMessage() {
        return null;
    }

}
