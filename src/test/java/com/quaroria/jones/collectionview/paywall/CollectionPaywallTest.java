/*
 * Marks the home view as restricted in a copy of the content, resets the once-per-process flags so
 * the app's start counts as a first one, and serves the copy from local services with one account.
 * The home collection must open behind a paywall titled "Home" with its articles hidden. Once the
 * services make it visible and the reader signs in from the drawer's AuthDialog, the articles must
 * show and the paywall must hide. The services are stopped in a finally block because no rule
 * manages them here.
 */
package com.quaroria.jones.collectionview.paywall;

import static com.quaroria.jones.JobTestSupport.copyOfContent;
import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.JobTestSupport.resetOncePerProcessFlags;
import static com.quaroria.jones.JobTestSupport.startLocalServices;
import static com.quaroria.jones.auth.SignInTest.signIn;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;

import com.quaroria.jones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import localservices.LocalServices;

/**
 * J15: a top-level collection that names itself restricted, and that the visibility service does
 * not make visible, opens behind the paywall at the app's first start (a class of its own: the
 * start must be a first one); the paywall lifts once the service makes it visible and the user
 * signs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CollectionPaywallTest {

    @Test
    public void restrictedTopLevelCollectionOpensBehindThePaywallUntilVisibleAtSignIn() throws Exception {
        resetOncePerProcessFlags();
        Path content = copyOfContent();
        Path home = content.resolve("view/home.json");
        // The regex "\\{" matches the first brace, so restrictedContent becomes the first key of
        // the top-level object. The trailing comma assumes the object already has at least one
        // key.
        Files.write(home, new String(Files.readAllBytes(home), StandardCharsets.UTF_8).replaceFirst("\\{",
                "{\"restrictedContent\": {\"urn:localproj:view:home\": \"members\"},").getBytes(StandardCharsets.UTF_8));
        // The services read the modified copy, so the edit must be written before they start.
        LocalServices services = startLocalServices(content.toFile());
        try {
            // The account exists before the app starts, so the later sign-in can succeed.
            services.addAccount("reader", "secret");
            Activity activity = start(launcher()).get();
            View screen = activity.getWindow().getDecorView();
            await(() -> find(screen, PaywallView.class) != null && find(screen, PaywallView.class).isShown()
                    && findText(find(screen, PaywallView.class), "Home") != null);
            // While the paywall is up, the collection's articles must not appear anywhere on the
            // screen.
            assertNull(findText(screen, "A fixed-layout article"));

            // Visibility is granted before the sign-in, and the paywall is expected to lift only
            // once both have happened.
            services.setVisible("urn:localproj:view:home", true);
            await(() -> findText(screen.findViewById(R.id.drawer_list), "Sign in") != null);
            findText(screen.findViewById(R.id.drawer_list), "Sign in").performClick();
            // AuthDialog is a framework fragment, so it is looked up with getFragmentManager, not
            // the support manager.
            await(() -> activity.getFragmentManager().findFragmentByTag("AuthDialog") != null);
            signIn(((DialogFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog")).getDialog(), "reader", "secret");
            await(() -> findText(screen, "A fixed-layout article") != null);
            // The paywall view still exists after the sign-in, only hidden, so find() does not
            // return null here.
            assertFalse(find(screen, PaywallView.class).isShown());
        } finally {
            services.stop();
        }
    }
}
