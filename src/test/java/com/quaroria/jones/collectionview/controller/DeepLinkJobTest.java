/*
 * Job test that starts CollectionActivity with a NAVTO intent for html1 and waits for that
 * article's focus and toolbar title. It checks that the article sits one entry above the top
 * collection on the back stack, then presses back and expects to land on the top collection.
 */
package com.quaroria.jones.collectionview.controller;

import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J7: a deep link (dps.action.NAVTO with a navto:// URI) that starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkJobTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Test
    public void navToIntentAtTheStartOpensTheArticleAboveTheTopCollection() throws Exception {
        CollectionActivity activity = start(new Intent("dps.action.NAVTO", Uri.parse("navto://article/html1"))).get();

        awaitFocus(activity, "html1");
        // The title is polled rather than asserted once, so a title set after the focus changes
        // still passes.
        await(() -> "An HTML article".equals(title(activity)));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Both key events are sent because back is acted on when the key comes up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        awaitFocus(activity, "top");
    }

    private static String title(CollectionActivity activity) {
        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        // Returning null while the toolbar has no title keeps the polling above from throwing.
        return title != null ? title.toString() : null;
    }
}
