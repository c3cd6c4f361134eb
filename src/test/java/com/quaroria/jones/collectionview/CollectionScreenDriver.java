package com.quaroria.jones.collectionview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quaroria.jones.JobTestSupport;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.model.joins.CollectionElement;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Drives the collection screen for the job tests: starts CollectionActivity as the launcher or an
 * intent would, runs the main looper with its clock (animations and delayed posts) while the
 * app's threads work, and reads what the screen shows.
 */
public final class CollectionScreenDriver {

    private CollectionScreenDriver() {
    }

    /** The launcher's intent. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static ActivityController<CollectionActivity> start(Intent intent) {
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup();
    }

    /** Moves the main looper's clock on by the time, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, its clock going on, until the condition holds (at most about 60 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            advance(20);
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Waits until the screen shows the text, then returns its card. */
    public static CardView awaitCard(final View root, final String title) throws Exception {
        await(() -> JobTestSupport.findText(root, title) != null);
        View view = JobTestSupport.findText(root, title);
        while (!(view instanceof CardView)) {
            view = (View) view.getParent();
        }
        return (CardView) view;
    }

    /** The name of the element the shown collection fragment focuses, or null while it has none. */
    public static String focusName(CollectionActivity activity) {
        CollectionFragment fragment = activity.getFocusCollectionFragment();
        CollectionContext context = fragment != null ? fragment.getCollectionContext() : null;
        CollectionElement element = context != null ? context.getCollectionElementInFocus() : null;
        return element != null ? element.getContentElement().getName() : null;
    }

    /** Waits until the shown collection fragment focuses the named element. */
    public static void awaitFocus(final CollectionActivity activity, final String name) throws Exception {
        await(() -> name.equals(focusName(activity)));
    }
}
