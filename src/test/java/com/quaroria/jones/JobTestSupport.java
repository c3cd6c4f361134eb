/*
 * Helpers for the Robolectric job tests. They drive the paused main looper by hand while
 * background threads finish, reset static state that outlives each test's Application, start the
 * local HTTP services with retries on a busy port, copy the stub content, and search view trees.
 * The three wait helpers all poll a condition and idle the looper between polls. They differ in
 * how long they wait, in whether the looper clock moves forward, and in whether they assert at the
 * end. The tree searches are plain recursion over ViewGroup children and return null when nothing
 * matches.
 */
package com.quaroria.jones;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaroria.jones.collectionview.controller.CollectionViewController;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import localservices.LocalServices;

/**
 * What the job tests share: running the main looper while the app's background threads work, and
 * finding views.
 */
public final class JobTestSupport {

    private JobTestSupport() {
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // This runs only tasks due at the looper's current clock. Delayed posts stay queued until
        // time is advanced, which waitForUi does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most about 5 s), then asserts it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 polls with a 10 ms sleep give the 5 s bound, and idle time adds to it. The condition
        // is checked before each idle, so one that is already true returns without idling.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The condition is called once more instead of reusing the loop's last result, so one that
        // became true during the final sleep still passes.
        assertTrue(condition.call());
    }

    /**
     * Runs the main looper while the app works in the background, until done or the time is up;
     * the caller asserts what it waited for.
     */
    public static void settleUntil(BooleanSupplier done, long millis) {
        // The limit is a wall-clock deadline, not a count. With millis of 0 or less the loop never
        // runs and nothing is idled.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // BooleanSupplier callers declare no checked exceptions and this method declares
                // none, so an interrupt surfaces as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Like waitFor, but lets the main looper's clock run along (16 ms a step), so that animations
     * and delayed posts end too; at most 20 s.
     */
    public static void waitForUi(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock forward 16 ms and runs whatever comes due. A post
            // delayed by 1000 ms therefore runs after 63 steps (1000 / 16 = 62.5, rounded up).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(4);
        }
        assertTrue(condition.call());
    }

    /**
     * Robolectric makes a new Application for each test but keeps the static fields of the app's
     * classes. Sets back the flags of the collection screen that a new process starts with (the
     * restore of purchases and the integrators refresh run once per process), for a test that
     * starts that screen after another test did.
     */
    public static void resetOncePerProcessFlags() throws Exception {
        // The private static fields are looked up by name, so a rename in the controller makes
        // this throw NoSuchFieldException.
        for (String name : new String[] {"_needsIntegratorsRefresh", "_needsRestorePurchases"}) {
            Field field = CollectionViewController.class.getDeclaredField(name);
            // The fields are private, so access must be opened before the read. get(null) works
            // because the fields are static.
            field.setAccessible(true);
            ((AtomicBoolean) field.get(null)).set(true);
        }
    }

    /**
     * Waits for the clean-ups that a first start queues (UpgradeHelper.upgradeViewer): they empty
     * the external files and cache folders in the background.
     */
    public static void waitForFirstStartCleanUps() throws Exception {
        // This must use the same preferences file and keys the upgrade code writes. All three
        // flags must be true, or waitFor fails after about 5 s.
        final SharedPreferences upgradePrefs = RuntimeEnvironment.getApplication().getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        waitFor(() -> upgradePrefs.getBoolean("cleanUpForImageDownsamplingDone", false)
                && upgradePrefs.getBoolean("cleanUpLegacyFoliosDone", false)
                && upgradePrefs.getBoolean("cleanUpClassicFoliosDone", false));
    }

    /**
     * Starts the local services on the port of the app's settings (8765), waiting (at most about
     * 60 s) while another run on this machine still holds the port.
     */
    public static LocalServices startLocalServices(File contentFolder) throws Exception {
        // There is no bound in the loop header. It ends by returning, or by rethrowing on the
        // 301st BindException after 300 waits of 200 ms, which is 60 s.
        for (int i = 0; ; i++) {
            try {
                return LocalServices.start(contentFolder, 8765);
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * A copy of the local services' content that the test may change, in Robolectric's temporary
     * folder, which goes with the rest of that folder.
     */
    public static Path copyOfContent() throws IOException {
        // The path is relative, so it resolves against the working directory the tests run in.
        Path source = new File("stubs/server/content").toPath();
        Path copy = RuntimeEnvironment.getTempDirectory().create("content");
        // Files.walk yields the source folder first and each parent before its children, so a
        // directory exists before anything is copied into it. The try block closes the stream to
        // release directory handles.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving the string form keeps the target on the copy's file system. The source
                // root itself relativizes to an empty path, which maps to the copy folder.
                Path target = copy.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Without options, Files.copy fails if the target already exists.
                    Files.copy(path, target);
                }
            }
        }
        return copy;
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        // A match on the view itself wins before its children are searched, so nested views of the
        // same type yield the outermost one.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type, depth first, that holds a text view showing the text. */
    public static <T extends View> T findWithText(View view, Class<T> type, String text) {
        // Unlike find, this prefers the innermost match. A view of the type that holds the text
        // first asks its children for a smaller one, and falls back to itself only if none is
        // found. For example, a CardView inside another CardView, both around the title, yields
        // the inner card.
        if (type.isInstance(view) && findText(view, text) != null) {
            T inner = null;
            // The loop stops at the first child that yields a match. The instanceof test in the
            // condition skips the loop for views that are not groups.
            for (int i = 0; inner == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                inner = findWithText(((ViewGroup) view).getChildAt(i), type, text);
            }
            return inner != null ? inner : type.cast(view);
        }
        // This descends only when the view is not of the type. A typed view without the text has
        // no descendant holding the text either, because findText already searched that subtree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findWithText(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text view in the tree that shows the text. */
    public static TextView findText(View view, String text) {
        // contentEquals compares characters with any CharSequence, so styled text matches its
        // plain string. A null text argument throws.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
