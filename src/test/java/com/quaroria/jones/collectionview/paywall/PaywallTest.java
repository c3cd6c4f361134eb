/*
 * Starts the app against local services where nothing is entitled, waits until the start's
 * entitlement work has settled, taps an article's card and returns the PaywallView that opens for
 * it. The protected-article test checks the lock icon, the sign-in container and an offers list
 * with no items. The metered test sets the remaining previews to 0 before the start and checks the
 * free-preview texts.
 */
package com.quaroria.jones.collectionview.paywall;

import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.JobTestSupport.findWithText;
import static com.quaroria.jones.JobTestSupport.resetOncePerProcessFlags;
import static com.quaroria.jones.JobTestSupport.waitForUi;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.entitlement.EntitlementService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J15: an article the reader is not entitled to opens behind the paywall, as the app starts
 * against the local services (nothing entitled, metering off unless set).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaywallTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Before
    public void setUp() throws Exception {
        // Resetting the flags before each test makes every start a first start.
        resetOncePerProcessFlags();
    }

    @Test
    public void protectedArticleOpensBehindThePaywall() throws Exception {
        // Metering is left off here, so the helper waits for isMeteringEnabled to be false.
        PaywallView paywall = openBehindPaywall("A protected article", false);

        assertEquals(View.VISIBLE, paywall.findViewById(R.id.paywall_lock_icon).getVisibility());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.paywall_sign_in_container).getVisibility());
        // The store stand-in sells nothing, so the purchase options list no offer.
        TextView purchaseOptions = findText(paywall, "See purchase options");
        purchaseOptions.performClick();
        // The offers container appears only after the tap on "See purchase options".
        waitForUi(() -> paywall.findViewById(R.id.paywall_offers_container).getVisibility() == View.VISIBLE);
        assertEquals("Sign in or subscribe to read this article", text(paywall, R.id.paywall_status_subtext));
        // The offers list exists but its adapter holds zero items.
        assertEquals(0, ((OffersRecyclerView) paywall.findViewById(R.id.paywall_offers_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void meteredArticleOpensBehindThePaywallOncePreviewsAreUsedUp() throws Exception {
        // The remaining count must be set before the app starts so that the start's metering work
        // reads 0.
        _services.get().setMeteringRemaining(0);

        PaywallView paywall = openBehindPaywall("A metered article", true);

        assertEquals("Free preview", text(paywall, R.id.paywall_status_title));
        assertEquals("You have used your free articles for this month", text(paywall, R.id.paywall_status_subtext));
    }

    /**
     * Starts the app, waits for the start's entitlement work (integrators, and metering when on),
     * taps the article's card and waits for the article's paywall.
     */
    private PaywallView openBehindPaywall(String title, boolean metered) throws Exception {
        // The app is started from a plain launcher intent and set up through create, start and
        // resume.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
        View decor = activity.getWindow().getDecorView();
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        // Tapping before the entitlement flags settle could open the article under the wrong
        // state. The metered argument must equal isMeteringEnabled, so a wrong expectation makes
        // the wait fail.
        waitForUi(() -> findWithText(decor, CardView.class, title) != null && entitlementService.isAuthenticationEnabled()
                && entitlementService.isMeteringEnabled() == metered);
        findWithText(decor, CardView.class, title).performClick();
        // The paywall is matched by the article's title, so a paywall for any other card does not
        // count.
        waitForUi(() -> findWithText(decor, PaywallView.class, title) != null
                && findWithText(decor, PaywallView.class, title).isShown());
        return findWithText(decor, PaywallView.class, title);
    }

    private static String text(View view, int id) {
        // The view with this id must be a TextView; its text is returned as a String so it can be
        // compared.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
