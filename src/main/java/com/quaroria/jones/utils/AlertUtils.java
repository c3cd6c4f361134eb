/*
 * Creates alert dialog builders bound to the activity that MainApplication reports as current.
 */
package com.quaroria.jones.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * Returns null, after logging an error, when there is no current activity, so callers must
     * check the result before building a dialog. The builder takes the activity as its context, so
     * the dialog is tied to that activity.
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder alertBuilder = null;
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null)
            alertBuilder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        else
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        return alertBuilder;
    }
}
