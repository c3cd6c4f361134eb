/*
 * Robolectric tests that launch the collection activity and check the events the analytics tracker
 * queues, which a recording handler captures, and how the opt-in answer reaches the analytics
 * library's privacy status and the stored preferences. Each test first takes the tracker from the
 * application graph, installs the recorder and resets the privacy status. It then drives the
 * activity's lifecycle or a card click and reads the recorded events or the resulting status.
 */
package com.quaroria.jones.analytics;

import static com.quaroria.jones.JobTestSupport.idle;
import static com.quaroria.jones.JobTestSupport.waitFor;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitCard;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.utils.PreferencesService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Usage tracking as the app starts and goes to the background: the events the tracker queues for
 * the analytics library, and the user's opt-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackingTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    private AnalyticsTracker _tracker;
    private RecordingHandler _queue;

    @Before
    public void recordTheTrackerQueue() throws Exception {
        _tracker = MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class);
        _queue = RecordingHandler.install();
        // The privacy status is set through static Config calls, so it is reset to unknown before
        // each test; otherwise the waits for OPT_IN or OPT_OUT could pass on a value left by an
        // earlier test.
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
    }

    @Test
    public void startAsksForOptInAndTracksStartupAndBackground() throws Exception {
        // setup() takes the activity through create, start and resume, so the startup action is
        // already queued when the next line checks it.
        ActivityController<CollectionActivity> collection = Robolectric.buildActivity(CollectionActivity.class, launcher()).setup();

        // Started and resumed: one AppStartup for the time in the foreground.
        assertEquals(Collections.singletonList("AppStartup"), appActions());
        // find gives the matching recorded event, or null when none has been recorded.
        AnalyticsEvent startup = _queue.find(AnalyticsEvent.EventType.ACTION, "AppStartup");
        assertEquals("localproj", startup.eventData.get("dps.app.pubId"));
        assertEquals("Online", startup.eventData.get("dps.app.network"));

        // The settings ask for the opt-in prompt; allowing opts the library in.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the main-thread work posted by the click, and waitFor then polls until the
        // library reports OPT_IN before the tracker and the stored preference are checked.
        idle();
        waitFor(() -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        assertTrue(_tracker.isOptedIn());
        assertEquals(Boolean.TRUE, preferences().getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS));

        // Pausing and stopping sends the app to the background, which must append
        // AppSentToBackground after AppStartup and add no second startup.
        collection.pause().stop();
        assertEquals(Arrays.asList("AppStartup", "AppSentToBackground"), appActions());
    }

    @Test
    public void anAnswerIsKeptAndNotAskedAgain() throws Exception {
        // A stored answer, even false, is what makes the prompt unnecessary; the activity is
        // launched only after it is saved.
        preferences().setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
        assertFalse(_tracker.isOptInDialogRequired());

        Robolectric.buildActivity(CollectionActivity.class, launcher()).setup();
        idle();

        // No prompt; the kept answer opts the library out.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(_tracker.isOptedIn());
        waitFor(() -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
    }

    @Test
    public void aClickOnAnArticleCardSendsWhereItCameFrom() throws Exception {
        CollectionActivity activity = start(launcher()).get();
        awaitCard(activity.getWindow().getDecorView(), "An HTML article").performClick();

        // The click's event may be queued after performClick returns, so this polls until find
        // stops returning null.
        waitFor(() -> _queue.find(AnalyticsEvent.EventType.ACTION, "ArticleClick") != null);
        AnalyticsEvent click = _queue.find(AnalyticsEvent.EventType.ACTION, "ArticleClick");
        // String.valueOf makes a missing value compare as the text "null" and fail the assertion
        // instead of throwing.
        assertEquals("click", String.valueOf(click.eventData.get("dps.ref.gesture")));
        assertEquals("collection", String.valueOf(click.eventData.get("dps.ref.type")));
    }

    private static PreferencesService preferences() {
        return MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
    }

    /**
     * This is the same action and category the launcher uses to start the app.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The app's own actions (start, background), leaving out the content's impressions. */
    private List<String> appActions() {
        List<String> names = new ArrayList<String>();
        // Holding the list's lock while reading keeps writers that lock the same list from
        // changing it during the loop.
        synchronized (_queue.events) {
            for (AnalyticsEvent event : _queue.events) {
                // Only ACTION events whose names start with "App" are kept: AppStartup passes,
                // while ArticleClick and content impressions are dropped.
                if (event.type == AnalyticsEvent.EventType.ACTION && event.eventName.startsWith("App")) {
                    names.add(event.eventName);
                }
            }
        }
        return names;
    }
}
