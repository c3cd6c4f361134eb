/*
 * Copies the content into a writable folder and starts local services over that copy. After the
 * app shows "top" with its metered card, the test rewrites view/top.json on disk to version 2
 * without the metered entry. The refresh button must then raise the update pill while the old
 * cards stay on screen, and a tap on the pill must apply the new version.
 */
package com.quaroria.jones.collectionview.controller;

import static com.quaroria.jones.JobTestSupport.copyOfContent;
import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.JobTestSupport.startLocalServices;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitCard;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.quaroria.jones.R;
import com.quaroria.jones.browseview.view.UpdatePill;
import com.quaroria.jones.collectionview.CollectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import localservices.LocalServices;

/** J13: the refresh action finds a new version that the server published, and the update pill applies it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateJobTest {

    private File _content;
    /**
     * These services are started in startServices and stopped in stopServices, so every test
     * releases them even when it fails.
     */
    private LocalServices _services;

    @Before
    public void startServices() throws Exception {
        // A copy of the content, so that the test can publish into it.
        _content = copyOfContent().toFile();
        _services = startLocalServices(_content);
    }

    @After
    public void stopServices() {
        _services.stop();
    }

    @Test
    public void refreshFindsTheNewVersionAndThePillAppliesIt() throws Exception {
        CollectionActivity activity = start(launcher()).get();
        View screen = activity.getWindow().getDecorView();
        awaitFocus(activity, "top");
        // The metered card must be on screen first; its disappearance is what proves the update
        // was applied.
        awaitCard(screen, "A metered article");

        // Version 2 of the top collection no longer holds the metered article.
        Path top = new File(_content, "view/top.json").toPath();
        String json = new String(Files.readAllBytes(top), StandardCharsets.UTF_8);
        // Both replacements match exact text. If top.json's spacing or key order differed, the
        // file would stay at version 1 and the wait for the pill would not succeed.
        Files.write(top, json.replace("\"version\": \"1\"", "\"version\": \"2\"")
                .replace("{\"entityType\": \"article\", \"entityName\": \"metered1\", \"cardTemplate\": \"small\"},", "")
                .getBytes(StandardCharsets.UTF_8));

        activity.findViewById(R.id.refresh_button).performClick();
        await(() -> find(screen, UpdatePill.class) != null && find(screen, UpdatePill.class).isShown());
        // Finding the version alone does not change the shown cards.
        assertNotNull(findText(screen, "A metered article"));

        find(screen, UpdatePill.class).performClick();
        // Both conditions must hold: the removed card is gone and the pill is hidden again.
        await(() -> findText(screen, "A metered article") == null && !find(screen, UpdatePill.class).isShown());
        // Other cards of version 2 still show, so the collection was reloaded rather than emptied.
        awaitCard(screen, "A protected article");
    }
}
