/*
 * Opens the navigation drawer with the toolbar's navigation button and checks its rows. The list
 * must show the "Top stories" element, the Settings row must start SettingsActivity and close the
 * drawer, and the "More to read" row must move focus to "more" without adding to the back stack.
 * awaitDrawer waits by drawing frames until the drawer's open and visible states both match the
 * expected one.
 */
package com.quaroria.jones.collectionview.drawer;

import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.advance;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitCard;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.library.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J6: the navigation drawer, opened from the toolbar, with the top collection's elements and settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerJobTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();
    private CollectionActivity _activity;
    private DrawerLayout _drawerLayout;

    @Before
    public void startTheApp() throws Exception {
        _activity = start(launcher()).get();
        // Waiting for a card means the screen is laid out, which awaitDrawer needs to size its
        // bitmap.
        awaitCard(_activity.getWindow().getDecorView(), "An HTML article");
        // The DrawerLayout is found as the parent of the drawer view.
        _drawerLayout = (DrawerLayout) _activity.findViewById(R.id.drawer).getParent();
    }

    @Test
    public void toolbarButtonOpensTheDrawerWhoseRowsStartSettingsAndShowAnElement() throws Exception {
        navigationButton().performClick();
        awaitDrawer(true);
        View list = _activity.findViewById(R.id.drawer_list);
        assertNotNull(findText(list, "Top stories"));

        findText(list, "Settings").performClick();
        // Advancing the clock lets the row's click finish before the started activity is read.
        advance(100);
        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        awaitDrawer(false);

        navigationButton().performClick();
        awaitDrawer(true);
        findText(list, "More to read").performClick();
        awaitFocus(_activity, "more");
        awaitDrawer(false);
        // Choosing an element replaces the focus in place rather than pushing a page.
        assertEquals(0, _activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private ImageButton navigationButton() {
        Toolbar toolbar = _activity.findViewById(R.id.toolbar);
        // The first ImageButton child of the toolbar is taken as the navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("The toolbar has no navigation button");
    }

    /** Draws frames (the drawer slides in computeScroll) until the drawer is open or closed. */
    private void awaitDrawer(boolean open) throws Exception {
        View screen = _activity.getWindow().getDecorView();
        // One canvas the size of the screen is reused for every frame. Bitmap.createBitmap rejects
        // a zero width or height, so the screen must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        await(() -> {
            screen.draw(canvas);
            // Both states must match, so a drawer that is still partly slid in or out keeps the
            // wait going.
            return _drawerLayout.isDrawerOpen(GravityCompat.START) == open
                    && _drawerLayout.isDrawerVisible(GravityCompat.START) == open;
        });
    }
}
