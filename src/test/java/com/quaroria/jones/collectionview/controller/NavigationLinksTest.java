package com.quaroria.jones.collectionview.controller;

import static com.quaroria.jones.collectionview.CollectionScreenDriver.advance;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.focusName;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.model.Banner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J7: the navto:// and goto:// forms that links inside the running app use (banners, overlays,
 * HTML content), accepted and refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationLinksTest {

    /**
     * JUnit applies only public rule fields, so the field must stay public.
     */
    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Test
    public void linkFormsAcceptedAndRefused() throws Exception {
        // Every later focus and back-stack check is measured against this starting state: focus on
        // "top" and an empty back stack.
        CollectionActivity activity = start(launcher()).get();
        awaitFocus(activity, "top");

        // A browser of the device, which goto://DeviceBrowser hands its url to.
        ComponentName viewer = new ComponentName("com.example.browser", "com.example.browser.View");
        // The filter matches an implicit VIEW intent with an http url in the default category,
        // which is the shape the assertions below expect the browser link to produce.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // Registering the activity and its filter with the shadow package manager lets that VIEW
        // intent resolve to the browser.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        navigation(activity).handleGoToUri(Uri.parse("goto://DeviceBrowser?url=http://127.0.0.1:8765/privacy.html"));
        // getNextStartedActivity removes the intent it returns, which leaves the queue empty for
        // the assertNull check after the refused links.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8765/privacy.html"), browser.getData());

        // Two path segments; an unknown kind; no authority; another scheme.
        for (String link : new String[]{"navto://a/b", "navto://gallery/html1", "navto:///html1", "http://127.0.0.1:8765/privacy.html"}) {
            // The links are only fed in here. Their combined lack of effect is checked once, after
            // the goto batch and the advance.
            activity.navigateTo(Uri.parse(link));
        }
        // goto is case sensitive; an unknown path; a browser link without url=.
        for (String link : new String[]{"goto://applicationviewstate/library", "goto://ApplicationViewState/elsewhere",
                "goto://DeviceBrowser?link=http://127.0.0.1:8765/privacy.html"}) {
            // "applicationviewstate" differs from the accepted form used later only in letter
            // case.
            navigation(activity).handleGoToUri(Uri.parse(link));
        }
        // Advancing the clock lets delayed work run, so a link that was wrongly accepted would
        // show up as a focus change, a back-stack entry or a started activity.
        advance(1000);
        assertEquals("top", focusName(activity));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Null here covers the DeviceBrowser link without url=, which must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The banner's link is navto://collection/more, a sibling of the top collection.
        await(() -> banner(activity.getWindow().getDecorView()) != null);
        // The preceding await guarantees that banner() finds a card here instead of returning
        // null.
        banner(activity.getWindow().getDecorView()).performClick();
        awaitFocus(activity, "more");
        activity.navigateTo(Uri.parse("navto://relative/previous"));
        awaitFocus(activity, "top");
        // lastview goes back to the view before the relative move, which is "more", not "top".
        navigation(activity).handleGoToUri(Uri.parse("goto://FolioNavigation/lastview"));
        awaitFocus(activity, "more");
        // All three sibling moves replaced the focus in place, so the back stack is still empty.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // An article of another collection opens on a new page.
        activity.navigateTo(Uri.parse("navto://collection/more/article/pdf1"));
        // Both conditions are needed: the new page must be on the back stack and must also hold
        // the focus.
        await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1 && "pdf1".equals(focusName(activity)));

        navigation(activity).handleGoToUri(Uri.parse("goto://ApplicationViewState/library"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), restart.getComponent().getClassName());
        // getFlags must equal exactly these two flags, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // The load_at extra is read back as the serializable LoadAt it was stored as.
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, ((LoadAt) restart.getSerializableExtra("load_at")).getType());
    }

    /**
     * The chain is resolved on every call, so it returns the controller of whichever collection is
     * focused at that moment.
     */
    private static NavigationController navigation(CollectionActivity activity) {
        return activity.getFocusCollectionFragment().getCollectionContext().getNavigationController();
    }

    /** The card of a banner, or null while none is shown. */
    private static CardView banner(View view) {
        // Depth-first pre-order search that returns the first CardView whose card holds a Banner
        // content element. The null card check skips cards that are not bound yet.
        if (view instanceof CardView && ((CardView) view).getCard() != null
                && ((CardView) view).getCard().getContentElement() instanceof Banner) {
            return (CardView) view;
        }
        // Children are searched in index order. The first match found in a subtree ends the whole
        // search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CardView found = banner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
