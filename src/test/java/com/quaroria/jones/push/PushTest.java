/*
 * Tests push registration and delivery under Robolectric, with local services run by
 * LocalServicesRule. Registration shows up as starts of RegistrationIntentService recorded by the
 * shadow application. next picks these out by component, because the app starts other services
 * too, and the test then runs the intent service by hand. Delivery is simulated by starting
 * DpsGcmListenerService with a GCM receive intent and reading the notification posted under id 0.
 * The PUSH_ENABLED_STATUS preference gates both registration and notification.
 */
package com.quaroria.jones.push;

import static com.quaroria.jones.JobTestSupport.settleUntil;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.focusedElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Push: the collection screen registers the app with GCM, and a message becomes a notification
 * that opens the collection it names; a user who opted out gets neither.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Starts and stops the local services around each test; the collection screens load their
     * content from them.
     */
    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();
    private Application _app;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager keeps in a static the Application of the first test of this JVM
        // that used it; each test has its own Application, as each start of the app does.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static nulled, the next getInstance builds a manager bound to this test's
        // Application, so broadcasts reach this test's receivers.
        instance.set(null, null);
        _app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void collectionScreenRegistersOnceWithGcm() {
        // A launcher intent, as for a cold start. Resuming the screen starts the registration
        // service.
        ActivityController<CollectionActivity> screen = Robolectric.buildActivity(CollectionActivity.class, launcher()).setup();

        Intent registration = nextStarted(RegistrationIntentService.class);
        assertNotNull(registration);
        // handleIntent runs the registration synchronously, and idling the main looper lets any
        // work it posted finish before the flag is read.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // pushTokenSentToServer in the default shared preferences marks the app as registered, and
        // that flag is what the next resume checks.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(_app).getBoolean("pushTokenSentToServer", false));

        // Registered: coming back to the screen starts no second registration.
        screen.pause().resume();
        // Once the flag is set, resume skips registration.
        assertNull(nextStarted(RegistrationIntentService.class));
    }

    @Test
    public void pushMessageNotificationOpensItsCollection() {
        // A message on the global topic that carries a navto link, which the notification is
        // expected to open.
        Intent receive = new Intent(GcmListenerService.ACTION_RECEIVE)
                .putExtra("from", "/topics/global")
                .putExtra("message", "More to read is out")
                .putExtra("navTo", "navto://collection/more");
        // Start id 1; the listener turns the extras into a notification.
        Robolectric.buildService(DpsGcmListenerService.class, receive).create().startCommand(0, 1);

        // Id 0 is the id under which the listener posts its notification.
        Notification notification = shadowOf(notificationManager()).getNotification(0);
        assertEquals("Jones", shadowOf(notification).getContentTitle());
        assertEquals("More to read is out", shadowOf(notification).getContentText());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        CollectionActivity screen = Robolectric.buildActivity(CollectionActivity.class, open).setup().get();
        // The test waits, up to 20 s, until the focused element is the view that navTo named.
        settleUntil(() -> focusedElement(screen) != null && "urn:localproj:view:more".equals(focusedElement(screen).getContentElement().getEntityId()), 20000);
        assertEquals("urn:localproj:view:more", focusedElement(screen).getContentElement().getEntityId());
    }

    @Test
    public void optedOutUserIsNeitherRegisteredNorNotified() {
        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        // The user opts out before the screen opens.
        preferences.setBoolean(PreferencesService.PUSH_ENABLED_STATUS, false);
        ActivityController<CollectionActivity> screen = Robolectric.buildActivity(CollectionActivity.class, launcher()).setup();

        assertNull(nextStarted(RegistrationIntentService.class));
        // No start is recorded, but a stop of the registration service is, so opting out stops it.
        assertNotNull(next(RegistrationIntentService.class, true));
        // A bare message that would otherwise produce a notification; nothing is posted while the
        // user is opted out.
        Intent receive = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("message", "Not for you");
        Robolectric.buildService(DpsGcmListenerService.class, receive).create().startCommand(0, 1);
        assertNull(shadowOf(notificationManager()).getNotification(0));

        // Opting in again (the settings checkbox) registers on the next resume.
        preferences.setBoolean(PreferencesService.PUSH_ENABLED_STATUS, true);
        screen.pause().resume();
        // After opting in again, the same screen registers on its next resume, with no restart
        // needed.
        assertNotNull(nextStarted(RegistrationIntentService.class));
        assertFalse(screen.get().isFinishing());
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(_app, CollectionActivity.class);
    }

    private Intent nextStarted(Class<?> service) {
        return next(service, false);
    }

    /** The next start (or stop) of the given service, skipping the other services of the app. */
    private Intent next(Class<?> service, boolean stopped) {
        // Drains the recorded queue up to the first match, so other services' intents before it
        // are used up and lost to later calls. An intent without a component is skipped.
        for (Intent intent = stopped ? shadowOf(_app).getNextStoppedService() : shadowOf(_app).getNextStartedService();
             intent != null;
             intent = stopped ? shadowOf(_app).getNextStoppedService() : shadowOf(_app).getNextStartedService()) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
