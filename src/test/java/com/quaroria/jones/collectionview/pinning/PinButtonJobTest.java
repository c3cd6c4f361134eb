/*
 * Drives the collection screen as a user would: it starts the activity, waits until "top" is in
 * focus and its cards and pin view are shown, then clicks the pin button. It then polls the
 * notification manager until the pin's notification appears. The collection is read from the
 * element in focus before the click. Its id then serves as the notification's tag, and its pin
 * state is checked at the end.
 */
package com.quaroria.jones.collectionview.pinning;

import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitCard;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.model.FilteredCollection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J14 from the start: the toolbar's pin button pins the collection in focus, and a notification says so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PinButtonJobTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Before
    public void startServices() throws Exception {
        // Pinning downloads every article of the collection: the protected one only when entitled.
        _services.get().grantEntitlement("com.quaroria.local.protected1");
    }

    @Test
    public void pinButtonPinsTheCollectionInFocus() throws Exception {
        CollectionActivity activity = start(launcher()).get();
        awaitFocus(activity, "top");
        // As a user, pin what the screen shows: the pin chain pages on from the collection's first
        // page, and fails if "top" is pinned while still a shell.
        awaitCard(activity.getWindow().getDecorView(), "A protected article");
        PinView pinView = find(activity.getWindow().getDecorView(), PinView.class);
        // The view is found by type before it is shown, so its visibility is polled rather than
        // asserted.
        await(() -> pinView.getVisibility() == View.VISIBLE);
        // The collection behind the focused element; its id is the tag under which the pin
        // notification is posted.
        FilteredCollection top = (FilteredCollection) activity.getFocusCollectionFragment().getCollectionContext()
                .getCollectionElementInFocus().getContentElement();

        pinView.findViewById(R.id.pin_circle_button).performClick();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pin ends asynchronously after the click, so this polls until a notification exists
        // under the collection's id as tag and the fixed id 40085.
        await(() -> shadowOf(notifications).getNotification(top.getId(), 40085) != null);
        Notification notification = shadowOf(notifications).getNotification(top.getId(), 40085);
        assertEquals("Top stories", shadowOf(notification).getContentTitle());
        assertEquals("Downloaded for offline reading", shadowOf(notification).getContentText());
        // Checked last: by the time the done notification is posted, the collection is expected to
        // be PINNED.
        assertTrue(top.isPinStateSet(FilteredCollection.PinState.PINNED));
    }
}
