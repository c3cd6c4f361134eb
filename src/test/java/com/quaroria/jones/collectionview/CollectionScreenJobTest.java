/*
 * Job test that launches CollectionActivity from the launcher intent against the local services
 * rule and waits for the top collection's six cards. It then opens the nested collection from its
 * card and checks that the back stack grows by one. Finally it presses back and checks that the
 * app returns to the top collection with an empty back stack.
 */
package com.quaroria.jones.collectionview;

import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitCard;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.R;
import com.quaroria.jones.browseview.view.BrowseView;
import com.quaroria.jones.browseview.view.CardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J2/J3: the collection screen started from the launcher, its cards, and a card that opens a collection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CollectionScreenJobTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Test
    public void launcherShowsTheTopCollectionsCardsAndACollectionCardOpensItsPage() throws Exception {
        CollectionActivity activity = start(launcher()).get();
        View screen = activity.getWindow().getDecorView();

        // awaitCard serves only as a wait here: each title must appear inside a card before the
        // next one is checked.
        for (String title : new String[]{"An HTML article", "A fixed-layout article", "A PDF article",
                "A protected article", "A metered article", "More to read"}) {
            awaitCard(screen, title);
        }
        awaitFocus(activity, "top");
        assertEquals("Top stories", title(activity));

        awaitCard(screen, "More to read").performClick();
        // The nested collection's page: its two cards.
        await(() -> "more".equals(CollectionScreenDriver.focusName(activity)) && CollectionScreenDriver.findAll(screen, BrowseView.class)
                .stream().anyMatch(page -> CollectionScreenDriver.findAll(page, CardView.class).size() == 2 && findText(page, "A PDF article") != null));
        // Opening a nested collection pushes exactly one back stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("More to read", title(activity));

        // Back is acted on when the key comes up after a tracked down, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        awaitFocus(activity, "top");
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static String title(CollectionActivity activity) {
        // toString is called on the title directly, so the toolbar is expected to have one.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }
}
