package com.quaroria.jones.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * A custom exception to wrap the {@code UnknownHostExceptions}, since the stack trace of those
 * exceptions is too messy, with many lines literally saying "dalvik.system.BlockGuard$WrappedNetworkException".
 */
class DpsUnknownHostException
        extends Exception
{
    private final UnknownHostException _exception;

    public DpsUnknownHostException(UnknownHostException exception)
    {
        // The base cause is set here, but getCause() below hides it.
        super(exception);
        _exception = exception;
    }

    /**
     * android.util.Log builds its trace text through this overload, so the log shows the wrapped
     * exception's own trace.
     */
    @Override
    public void printStackTrace(PrintWriter err)
    {
        _exception.printStackTrace(err);
    }

    /**
     * Returning null also keeps Log from finding an UnknownHostException in the cause chain, which
     * would make it print no trace at all.
     */
    @Override
    public Throwable getCause()
    {
        // Squelch the cause, since that is what has the dalvik.system.BlockGuard$WrappedNetworkException
        return null;
    }
}
