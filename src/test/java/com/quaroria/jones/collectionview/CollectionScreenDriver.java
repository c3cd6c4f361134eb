/*
 * Test driver for CollectionActivity. start resets process-wide statics and the heap-size
 * property, then builds the activity. Every wait (await, awaitFocus, awaitCard) alternates between
 * moving the Robolectric main looper clock by 20 ms and sleeping 20 ms of real time, so background
 * threads can finish work that the looper then delivers. findAll and focusedElement read the view
 * tree and the focused collection fragment for the tests' conditions.
 */
package com.quaroria.jones.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.JobTestSupport;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.model.joins.CollectionElement;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    public static ActivityController<CollectionActivity> start(Intent intent) throws Exception {
        // This must run before the activity is built, so that CollectionActivity and the
        // application code it calls see the statics unset, as in a fresh process.
        resetProcessStatics();
        // A phone's large heap; Robolectric's 16 MB gives the memory manager no room for a page.
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup();
    }

    /**
     * On a device these statics live as long as the process, which starts with them unset; here
     * every test creates the application again in the same process, so they are unset again.
     */
    private static void resetProcessStatics() throws Exception {
        set(MainApplication.class, "_publication", null);
        set(CollectionActivity.class, "_navToUri", null);
    }

    private static void set(Class<?> type, String field, Object value) throws Exception {
        // A renamed field makes this fail with NoSuchFieldException. The null target requires the
        // field to be static.
        Field declared = type.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(null, value);
    }

    /** Moves the main looper's clock on by the time, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, its clock going on, until the condition holds (at most about 60 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 3000 rounds of 20 ms move the looper clock by 60 s and sleep at least 60 s of real time.
        // The condition is checked before each round.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            advance(20);
            Thread.sleep(20);
        }
        // The condition is evaluated once more here, so a timeout fails with an assertion error,
        // and any side effect of the condition runs again.
        assertTrue(condition.call());
    }

    /** Waits until the screen shows the text, then returns its card. */
    public static CardView awaitCard(final View root, final String title) throws Exception {
        await(() -> JobTestSupport.findText(root, title) != null);
        View view = JobTestSupport.findText(root, title);
        // The text must sit inside a CardView; the walk goes up from the text's view until it
        // finds one.
        while (!(view instanceof CardView)) {
            view = (View) view.getParent();
        }
        return (CardView) view;
    }

    /** The views of the type in the tree, depth first. */
    public static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The order is pre-order: a match is listed before its descendants, and the root itself is
        // included.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The element the shown collection fragment focuses, or null while it has none. */
    public static CollectionElement focusedElement(CollectionActivity activity) {
        CollectionFragment fragment = activity.getFocusCollectionFragment();
        // The fragment has its context once its view is made.
        CollectionContext context = fragment != null && fragment.getView() != null ? fragment.getCollectionContext() : null;
        return context != null ? context.getCollectionElementInFocus() : null;
    }

    /** The name of the element the shown collection fragment focuses, or null while it has none. */
    public static String focusName(CollectionActivity activity) {
        CollectionElement element = focusedElement(activity);
        return element != null ? element.getContentElement().getName() : null;
    }

    /** Waits until the shown collection fragment focuses the named element. */
    public static void awaitFocus(final CollectionActivity activity, final String name) throws Exception {
        // This is the same loop as await. A null focus name never equals the name, so the wait
        // continues until a fragment with a context focuses that element.
        for (int i = 0; i < 3000 && !name.equals(focusName(activity)); i++) {
            advance(20);
            Thread.sleep(20);
        }
        assertEquals(name, focusName(activity));
    }
}
