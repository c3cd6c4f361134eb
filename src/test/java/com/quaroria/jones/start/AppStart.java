/*
 * Runs the app under Robolectric as a device would and saves what ends up on screen. start()
 * launches the local services and creates the activity that launcher() resolves, using the
 * intent() built from system properties. settle() then pumps the main looper until the tree() dump
 * stops changing. If that screen starts another activity of the app, start() follows it once, then
 * write() stores a PNG and the view dump. Log output goes to target/start/log.txt for the whole
 * run, and a finally block stops the services whatever happens.
 */
package com.quaroria.jones.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.JobTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import localservices.LocalServices;

/**
 * The app's start (not a test: `mvn test -Dtest=AppStart`, see README). Starts the local services,
 * lets Robolectric create the Application from the manifest, then starts the launcher activity
 * as Android would, with an optional intent from the command line (-Dstart.action,
 * -Dstart.data, -Dstart.extras=key=value,key=value), runs until the screen settles, and writes
 * target/start/screen.png, views.txt and log.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The directory must exist before the log stream opens below, or FileOutputStream throws
        // FileNotFoundException; mkdirs just returns false when it is already there.
        new File("target/start").mkdirs();
        // Every android.util.Log call made during the run is written to this file as UTF-8 text.
        ShadowLog.stream = new PrintStream(new File("target/start/log.txt"), "UTF-8");
        // Waits while another run on this machine still holds the settings' port.
        LocalServices services = JobTestSupport.startLocalServices(new File("stubs/server/content"));
        // The finally block stops the services even when building or settling an activity throws,
        // so a later run is not left waiting for the port.
        try {
            // A phone's large heap (Robolectric's is 16 MB, too little for the article pages' memory budget).
            ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
            // A device has an ANDROID_ID (the preflight flavour's device id); Robolectric's has none.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c8a1d2e3b4c67");
            // setup() drives the activity through create, start, post-create, resume and becoming
            // visible, so the decor view is attached before settling.
            Activity activity = Robolectric.buildActivity(launcher(), intent()).setup().get();
            View decor = activity.getWindow().getDecorView();
            // The wait limit comes from -Dstart.seconds and is 20 seconds when the property is
            // unset.
            settle(decor, Long.getLong("start.seconds", 20));
            // An app screen that the screen starts by itself (preflight's login) comes up as on a device.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only an activity of this app's own package is followed, and only for one hop; an
            // intent without a component or for another app is ignored and the first screen is
            // written.
            if (next != null && next.getComponent() != null
                    && RuntimeEnvironment.getApplication().getPackageName().equals(next.getComponent().getPackageName())) {
                // asSubclass throws ClassCastException if the named class is not an Activity; the
                // started intent is passed on so its data and extras arrive.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                decor = activity.getWindow().getDecorView();
                settle(decor, Long.getLong("start.seconds", 20));
            }
            write(decor);
        } finally {
            services.stop();
        }
    }

    /**
     * Builds the start intent from system properties: without -Dstart.action it is MAIN plus
     * LAUNCHER, and any other action gets no category. Extras are split at commas and each pair at
     * its first '=', so -Dstart.extras=a=1,b=x=y gives a="1" and b="x=y", all as strings; a value
     * can't hold a comma.
     */
    private static Intent intent() {
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        if (intent.getAction().equals(Intent.ACTION_MAIN)) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        String data = System.getProperty("start.data");
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int equals = pair.indexOf('=');
            // Skips pieces without '=' and pieces starting with it, such as the single empty piece
            // an unset property splits into, so an empty key never reaches putExtra.
            if (equals > 0) {
                intent.putExtra(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return intent;
    }

    /** The activity with the MAIN/LAUNCHER filter in the manifest of the flavour built. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcher() throws ClassNotFoundException {
        // Limiting the query to this package keeps other apps' launchers out; the first match is
        // taken, and an empty result makes get(0) throw IndexOutOfBoundsException.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The cast is unchecked, so a class that is not an Activity would only fail once
        // Robolectric builds it.
        return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
    }

    /** Runs the main looper until the view tree has stayed the same for two seconds. */
    private static void settle(View decor, long maxSeconds) throws InterruptedException {
        String last = "";
        long stableSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + maxSeconds * 1000;
        // Each pass runs pending main-looper work and compares the dump with the previous one. For
        // example, if the dump last changed at 1.0 s, the first pass after 3.0 s returns; if it
        // keeps changing, the loop ends at maxSeconds without an error.
        while (System.currentTimeMillis() < end) {
            // Work posted to the main looper only runs when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // Views that are not VISIBLE are left out of the dump, so changes inside them don't
            // reset the two-second timer.
            String tree = tree(decor);
            if (!tree.equals(last)) {
                last = tree;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2000) {
                return;
            }
            // The 100 ms pause gives other threads time to post work before the next idle.
            Thread.sleep(100);
        }
    }

    /**
     * Draws the decor into an ARGB_8888 bitmap of its current size, so a decor with width or
     * height 0 makes createBitmap throw IllegalArgumentException; PNG is lossless, so the quality
     * value of 100 changes nothing.
     */
    private static void write(View decor) throws Exception {
        File dir = new File("target/start");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same dump settle() compared, taken again after drawing.
        try (PrintWriter out = new PrintWriter(new File(dir, "views.txt"), "UTF-8")) {
            out.print(tree(decor));
        }
    }

    private static String tree(View view) {
        StringBuilder builder = new StringBuilder();
        append(builder, view, "");
        return builder.toString();
    }

    /**
     * Appends one line per visible view, depth-first, with each child indented two spaces more
     * than its parent; a view that isn't VISIBLE is skipped together with its whole subtree. A
     * line reads like android.widget.TextView #title 16,0 200x48 "Top", with the position relative
     * to the parent.
     */
    private static void append(StringBuilder builder, View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        builder.append(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            // An id with no resource entry, such as one generated at runtime, makes the lookup
            // throw, and the bare number is written instead.
            try {
                builder.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                builder.append(" #").append(view.getId());
            }
        }
        builder.append(' ').append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof android.widget.TextView) {
            builder.append(" \"").append(((android.widget.TextView) view).getText()).append('"');
        }
        builder.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                append(builder, group.getChildAt(i), indent + "  ");
            }
        }
    }
}
