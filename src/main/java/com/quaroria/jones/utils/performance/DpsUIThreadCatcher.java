/*
 * Warns when called on the main thread by logging the calling method and then three further stack
 * frames to the PERFORMANCE category. It does nothing when that category is disabled or when the
 * caller is on any other thread.
 */
package com.quaroria.jones.utils.performance;

import android.os.Looper;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

public class DpsUIThreadCatcher {
    /**
     * The frame at index 3 is logged as the caller, and the end index is 3 + 4 = 7 (exclusive).
     */
    private static int STACK_BEGIN_INDEX = 3;
    private static int STACK_DEPTH = 4;

    public static void catchMeIfYouCan() {
        if (!DpsLogCategory.PERFORMANCE.isEnabled()) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            int _stackIndex = STACK_BEGIN_INDEX;
            int _stackEndIndex = STACK_BEGIN_INDEX + STACK_DEPTH;

            StackTraceElement[] stes = Thread.currentThread().getStackTrace();

            // Log the calling method
            StackTraceElement e = stes[_stackIndex++];
            String methodName = e.getMethodName();
            String className = e.getClassName();
            DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread",
                    className, methodName);

            // Log the stack info
            for (; _stackIndex < _stackEndIndex; _stackIndex++) {
                e = stes[_stackIndex];
                DpsLog.w(DpsLogCategory.PERFORMANCE, e.toString());
            }
        }
    }
}
