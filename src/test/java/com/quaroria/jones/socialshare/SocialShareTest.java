/*
 * Drives sharing from the collection screen with two share targets registered in the shadow
 * package manager, then checks the chooser intent the app starts and the analytics event recorded
 * after a pick. RecordingHandler captures the tracked events, and addShareTarget makes an activity
 * accept ACTION_SEND for text/plain. shareResultAction finds the action of the receiver the screen
 * registered, so the test can send it the chosen-component broadcast the system would send.
 */
package com.quaroria.jones.socialshare;

import static com.quaroria.jones.JobTestSupport.idle;
import static com.quaroria.jones.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.AnalyticsEvent;
import com.quaroria.jones.analytics.RecordingHandler;
import com.quaroria.jones.collectionview.CollectionActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Sharing the article on screen from the collection screen's menu, against the local services
 * and content: the chooser the app builds, and the share tracked once the user picks an app.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {

    /**
     * Starts and stops the local services that serve the article around each test.
     */
    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();
    private Application _app;

    @Before
    public void startTheServices() throws Exception {
        // Only fetches this test's Application; the rule starts the services.
        _app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void articleIsSharedThroughTheChosenAppAndTheShareIsTracked() throws Exception {
        // Installed before the screen opens so that every event this test tracks is captured.
        RecordingHandler queue = RecordingHandler.install();
        // Registered before the screen builds its chooser. The first package is one the app gives
        // its own text; the second is one it does not know.
        addShareTarget("com.twitter.android", "com.twitter.composer.ComposerActivity");
        addShareTarget("com.example.notes", "com.example.notes.NewNoteActivity");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
        MenuItem share = ((Toolbar) collection.findViewById(R.id.toolbar)).getMenu().findItem(R.id.social_share_button);
        // Navigating to the HTML article makes the share item visible, and waitFor blocks until it
        // is.
        collection.navigateTo(Uri.parse("navto://article/html1"));
        waitFor(share::isVisible);

        // true means the screen handled the share item itself.
        assertTrue(collection.onOptionsItemSelected(share));

        // A chooser of the apps that take text: the app it doesn't know is the target, the one
        // it knows gets its own text (title and the article's sharing URL).
        Intent chooser = shadowOf(_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The unknown app's intent is the chooser's main target.
        assertEquals("com.example.notes", target.getPackage());
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Only the recognised app gets its own intent, so the extra holds exactly one.
        assertEquals(1, initial.length);
        Intent twitter = (Intent) initial[0];
        assertEquals("com.twitter.android", twitter.getPackage());
        // The text is the article title, a space, then the article's sharing URL on the local
        // server.
        assertEquals("An HTML article http://127.0.0.1:8765/article/html1/index.html", twitter.getStringExtra(Intent.EXTRA_TEXT));

        // The system tells the app which one the user picked.
        String action = shareResultAction();
        // Sent to the app's own package with EXTRA_CHOSEN_COMPONENT, as the system does once the
        // user picks; idle() then lets the receiver run.
        _app.sendBroadcast(new Intent(action).setPackage(_app.getPackageName())
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity")));
        idle();
        AnalyticsEvent tracked = queue.find(null, "SocialShare");
        assertNotNull(tracked);
        // The channel name is derived from the chosen component, not taken from its raw package
        // name.
        assertEquals("Twitter", tracked.eventData.get("dps.share.channel"));
    }

    /** The action of the receiver that the collection screen registered for share results. */
    private String shareResultAction() {
        // Scans every registered receiver for an action that starts with social.analytics., since
        // the test does not know the full action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(_app).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            for (int i = 0; i < filter.countActions(); i++) {
                if (filter.getAction(i).startsWith("social.analytics.")) {
                    return filter.getAction(i);
                }
            }
        }
        // Reached only if the screen registered no receiver for share results.
        throw new AssertionError("No receiver for share results");
    }

    /** An activity of another app that takes shared text. */
    private void addShareTarget(String packageName, String activity) throws Exception {
        ComponentName component = new ComponentName(packageName, activity);
        // The activity must be known to the package manager before an intent filter can be added
        // to it.
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(component);
        // ACTION_SEND with the DEFAULT category and text/plain is what a resolver query for shared
        // text matches.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
