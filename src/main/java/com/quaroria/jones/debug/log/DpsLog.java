/*
 * Static logging facade that writes to android.util.Log under each category's tag and drops
 * anything whose category is disabled. Message overloads build their text through
 * createFormattedString, which never throws, so a bad pattern logs the formatting error text
 * instead. Throwable overloads swap an UnknownHostException for a DpsUnknownHostException before
 * logging. The d and v methods only check the category and emit nothing. toast logs at warning
 * level and also shows the message as a long Toast on the application context.
 */
package com.quaroria.jones.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Wrapper for Logging
 * Attaches the log message to a label.  Allows removing all logging statements from the application.
 */
public final class DpsLog
{
    /**
     * Android Log functions are designed to use exception objects as the last argument.
     */
    @SuppressWarnings("CheckReturnValue")
    public static void d(DpsLogCategory category, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            // debug output is disabled
        }
    }
    /**
     * The throwable is not passed to Log here either, so debug-level exceptions are never
     * recorded.
     */
    @SuppressWarnings("CheckReturnValue")
    public static void d(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
            // debug output is disabled
        }
    }
    @SuppressWarnings("CheckReturnValue")
    public static void d(DpsLogCategory category, Throwable throwable, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            // debug output is disabled
        }
    }
    /**
     * The category must be non-null, since isEnabled is called on it directly.
     */
    public static void e(DpsLogCategory category, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            Log.e(category.getTag(), createFormattedString(formatMessage, formatMessageArgs));
        }
    }
    public static void e(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
            // android.util.Log prints no trace for a throwable whose cause chain contains an
            // UnknownHostException. The wrapper reports no cause and prints the original's trace,
            // so the trace still reaches the log.
            if (throwable instanceof UnknownHostException)
            {
                DpsUnknownHostException dpsException = new DpsUnknownHostException((UnknownHostException)throwable);
                // The message is empty because this overload carries only the throwable.
                Log.e(category.getTag(), "", dpsException);
            }
            else
            {
                Log.e(category.getTag(), "", throwable);
            }
        }
    }
    /**
     * Same wrapping as above, with the formatted message logged ahead of the trace.
     */
    public static void e(DpsLogCategory category, Throwable throwable, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            if (throwable instanceof UnknownHostException)
            {
                DpsUnknownHostException dpsException = new DpsUnknownHostException((UnknownHostException)throwable);
                Log.e(category.getTag(), createFormattedString(formatMessage, formatMessageArgs), dpsException);
            }
            else
            {
                Log.e(category.getTag(), createFormattedString(formatMessage, formatMessageArgs), throwable);
            }
        }
    }
    @SuppressWarnings("CheckReturnValue")
    public static void i(DpsLogCategory category, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            // Info is the lowest level this class actually writes.
            Log.i(category.getTag(), createFormattedString(formatMessage, formatMessageArgs));
        }
    }
    @SuppressWarnings("CheckReturnValue")
    public static void v(DpsLogCategory category, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            // verbose output is disabled
        }
    }
    public static void w(DpsLogCategory category, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            Log.w(category.getTag(), createFormattedString(formatMessage, formatMessageArgs));
        }
    }
    public static void w(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
            if (throwable instanceof UnknownHostException)
            {
                DpsUnknownHostException dpsException = new DpsUnknownHostException((UnknownHostException)throwable);
                // Log.w has a throwable-only overload, so no message string is passed here.
                Log.w(category.getTag(), dpsException);
            }
            else
            {
                Log.w(category.getTag(), throwable);
            }
        }
    }
    public static void w(DpsLogCategory category, Throwable throwable, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            if (throwable instanceof UnknownHostException)
            {
                DpsUnknownHostException dpsException = new DpsUnknownHostException((UnknownHostException)throwable);
                Log.w(category.getTag(), createFormattedString(formatMessage, formatMessageArgs), dpsException);
            }
            else
            {
                Log.w(category.getTag(), createFormattedString(formatMessage, formatMessageArgs), throwable);
            }
        }
    }
    /**
     * Log.wtf is meant for conditions that should never occur; depending on system settings, the
     * platform may end the process.
     */
    public static void wtf(DpsLogCategory category, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            Log.wtf(category.getTag(), createFormattedString(formatMessage, formatMessageArgs));
        }
    }
    public static void wtf(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
            if (throwable instanceof UnknownHostException)
            {
                DpsUnknownHostException dpsException = new DpsUnknownHostException((UnknownHostException)throwable);
                Log.wtf(category.getTag(), dpsException);
            }
            else
            {
                Log.wtf(category.getTag(), throwable);
            }
        }
    }
    public static void wtf(DpsLogCategory category, Throwable throwable, String formatMessage, Object... formatMessageArgs)
    {
        if (category.isEnabled())
        {
            if (throwable instanceof UnknownHostException)
            {
                DpsUnknownHostException dpsException = new DpsUnknownHostException((UnknownHostException)throwable);
                Log.wtf(category.getTag(), createFormattedString(formatMessage, formatMessageArgs), dpsException);
            }
            else
            {
                Log.wtf(category.getTag(), createFormattedString(formatMessage, formatMessageArgs), throwable);
            }
        }
    }


    /**
     * Unlike the other methods, toast tolerates a null category and simply does nothing.
     */
    public static void toast(DpsLogCategory category, String formatString, Object... formatArgs)
    {
        if (category != null && category.isEnabled())
        {
            // With a null formatString no formatting happens and the toast is skipped.
            String formattedString = null;
            if (formatString != null)
            {
                formattedString = createFormattedString(formatString, formatArgs);
            }

            Log.w(category.getTag(), formattedString);
            if (formattedString != null)
            {
                Toast.makeText(MainApplication.getAppContext(), formattedString, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Formats with Locale.US so numbers read the same on every device; for example, "%.1f" with
     * 1.5 gives "1.5" even where the default locale would give "1,5". Any exception, such as "%d"
     * given a String or a null pattern, is caught and its toString becomes the message.
     */
    private static String createFormattedString(String formatString, Object... formatArgs)
    {
        String formattedString = "";
        try
        {
            formattedString = String.format(Locale.US, formatString, formatArgs);
        }
        catch (Exception ex)
        {
            formattedString = ex.toString();
        }
        return  formattedString;
    }


    /**
     * Returns the entity's name, falling back to its entity id only when the name is null; an
     * empty name is still returned as is.
     */
    public static String getName(Entity<?> entity)
    {
        if (entity.getName() != null)
        {
            return entity.getName();
        }
        return entity.getEntityId();
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private DpsLog()
    {
    }

}
