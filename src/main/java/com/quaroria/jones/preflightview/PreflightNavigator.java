package com.quaroria.jones.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quaroria.jones.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Handles navigating between pages of Preflight.
 */
public class PreflightNavigator {

    /**
     * Values that determine the navigation cleanup.
     */
    public enum NavigationDetails {
        FINISH,
        FINISH_AND_REMOVE_TASK,
        CLEAR_TOP,
        NEW_TASK
    }

    /**
     * Launch a new activity from the old one.
     *
     * @param currentActivity the current activity.
     * @param newActivity     the new activity to launch.
     * @param details         the details for navigation cleanup.
     */
    private static void launchActivity(final Activity currentActivity, Class<?> newActivity, NavigationDetails... details) {
        // The intent is built on the application context, but it is started from the activity, so
        // a new task is created only when NEW_TASK is passed.
        Context context = currentActivity.getApplicationContext();
        Intent intent = new Intent(context, newActivity);

        final List<NavigationDetails> detailsList = Arrays.asList(details);
        if (detailsList.contains(NavigationDetails.CLEAR_TOP)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (detailsList.contains(NavigationDetails.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        currentActivity.startActivity(intent);

        // The current activity finishes only after the new one has been started.
        if (detailsList.contains(NavigationDetails.FINISH) || detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // finishAndRemoveTask needs API 21. Older devices fall back to finish(), which leaves
            // the task in place.
            if (detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentActivity.finishAndRemoveTask();
            } else {
                currentActivity.finish();
            }
        }
    }

    /**
     * Go to the Preflight login activity.
     *
     * @param activity the preflight login activity.
     */
    public static void goToLoginActivity(Activity activity) {
        launchActivity(activity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
    }

    /**
     * Go to the Preflight drawer activity from anywhere.
     * <p/>
     * If the collection activity is the current activity, it will be in a different task and must be removed
     * from the stack.
     *
     * @param activity the current activity
     */
    public static void goToDrawerActivity(Activity activity) {
        if (activity instanceof CollectionActivity) {
            // The collection activity is started with NEW_TASK, so its whole task is removed as
            // well.
            launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK);
        } else {
            launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
        }
    }

    /**
     * Go to the Preflight my account activity.
     *
     * @param activity the drawer activity
     */
    public static void goToProfileActivity(Activity activity) {
        // No details are passed, so the profile screen stacks on the caller and back returns to
        // it.
        launchActivity(activity, PreflightProfileActivity.class);
    }

    /**
     * Go to the Preflight collection activity.
     *
     * @param activity the drawer activity
     */
    public static void goToCollectionActivity(Activity activity) {
        launchActivity(activity, CollectionActivity.class, NavigationDetails.NEW_TASK);
    }

}
