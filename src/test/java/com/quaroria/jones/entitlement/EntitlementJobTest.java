/*
 * Starts the app against local services serving a copy of the content whose top collection marks
 * two articles as restricted. Before the launch, the services are told that one of those articles
 * is visible and how many metered reads remain. The test then waits for the entitlement service to
 * enable authentication and metering, and checks the device id stored in preferences. Finally it
 * triggers an update check and applies the offered update, after which the collection keeps only
 * the article the visibility service allows.
 */
package com.quaroria.jones.entitlement;

import static com.quaroria.jones.JobTestSupport.copyOfContent;
import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.JobTestSupport.resetOncePerProcessFlags;
import static com.quaroria.jones.JobTestSupport.startLocalServices;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitCard;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.browseview.view.UpdatePill;
import com.quaroria.jones.collectionview.CollectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import localservices.LocalServices;

/**
 * J18: the start's entitlement work (device registration, integrators, metering, visibility)
 * reaches the local services and takes effect; restricted content stays hidden unless the
 * visibility service says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EntitlementJobTest {

    private LocalServices _services;

    @Before
    public void setUp() throws Exception {
        resetOncePerProcessFlags();
        // A copy of the content, whose top collection restricts two of its articles.
        Path content = copyOfContent();
        Path top = content.resolve("view/top.json");
        // The regex matches the first literal "{", so the restrictedContent object becomes the
        // first key of the file's top-level object, mapping both article URNs to "members".
        Files.write(top, new String(Files.readAllBytes(top), StandardCharsets.UTF_8).replaceFirst("\\{", "{\"restrictedContent\": "
                + "{\"urn:localproj:article:metered1\": \"members\", \"urn:localproj:article:fixed1\": \"members\"},")
                .getBytes(StandardCharsets.UTF_8));
        _services = startLocalServices(content.toFile());
    }

    @After
    public void tearDown() {
        _services.stop();
    }

    @Test
    public void theStartReachesTheServicesAndWhatTheyHideLeavesTheCollection() throws Exception {
        // Only fixed1 is made visible; metered1 gets no such call, so it is expected to disappear
        // after the update.
        _services.setVisible("urn:localproj:article:fixed1", true);
        _services.setMeteringRemaining(2);

        CollectionActivity activity = start(launcher()).get();
        View screen = activity.getWindow().getDecorView();
        EntitlementService service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        awaitCard(screen, "A metered article");
        // Both flags are set by the start's entitlement work, which runs asynchronously, so they
        // are polled rather than read once.
        await(() -> service.isAuthenticationEnabled() && service.isMeteringEnabled());
        // The device id is stored in the "EntitlementPrefs2" file under "deviceId"; null as the
        // default makes the assertion fail if nothing was stored.
        assertEquals("device-1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE).getString("deviceId", null));

        // The update check asks the visibility service about the restricted articles; the version
        // it filters comes as an update.
        activity.findViewById(R.id.refresh_button).performClick();
        // The pill is looked up twice so that the condition holds only once it both exists and is
        // shown.
        await(() -> find(screen, UpdatePill.class) != null && find(screen, UpdatePill.class).isShown());
        find(screen, UpdatePill.class).performClick();
        // The card is gone only after the new version of the collection is applied.
        await(() -> findText(screen, "A metered article") == null);
        // The fixed-layout article, although restricted, stays because the visibility service
        // reported it as visible.
        awaitCard(screen, "A fixed-layout article");
    }
}
