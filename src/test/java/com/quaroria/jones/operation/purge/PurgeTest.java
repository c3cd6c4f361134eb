/*
 * Stores articles with chosen download flags, last access times and a 1 kB folder on external
 * storage, then drives PurgeManager and checks what it frees. Taking the manager from the graph is
 * followed by the purge of an article left mid-purge. onDiskFullFailure then frees an article that
 * has no purge blocker, and unregistering a blocker makes that article a candidate for the next
 * disk-full signal. An article counts as purged only when its folder is gone and its stored flags,
 * read with raw SQL past the object cache, are NOTHING.
 */
package com.quaroria.jones.operation.purge;

import static com.quaroria.jones.JobTestSupport.waitFor;
import static com.quaroria.jones.JobTestSupport.waitForFirstStartCleanUps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Article.DownloadPart;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dagger.ObjectGraph;

/**
 * Purging downloaded articles: what the purge manager finds on disk when the app starts, and what
 * it frees when the disk is full.
 */
@RunWith(RobolectricTestRunner.class)
public class PurgeTest {

    /**
     * Application graph, taken anew before each test.
     */
    private ObjectGraph _graph;

    @Before
    public void setUp() throws Exception {
        _graph = MainApplication.getApplication().getApplicationGraph();
        // The app's start work is awaited before the test creates the rows and folders it then
        // watches.
        waitForFirstStartCleanUps();
    }

    @Test
    public void fullDiskPurgesWhatIsNotOpenAndAnInterruptedPurgeIsFinished() throws Exception {
        // As a previous run left them: a1 and a2 downloaded, a3 half purged when the app ended.
        Article a1 = downloaded("a1", DownloadPart.PRE_DOWNLOADED_ASSETS.mask, 1000L);
        Article a2 = downloaded("a2", DownloadPart.PRE_DOWNLOADED_ASSETS.mask, 2000L);
        Article a3 = downloaded("a3", DownloadPart.PURGE_IN_PROGRESS.mask, 3000L);
        // persist cached the objects with their old flags; clearing the cache makes the queries
        // below read the rows as updateRaw left them.
        Article.getDao().getObjectCache().clear(Article.class);

        // The manager is first taken from the graph here, and a3, stored with PURGE_IN_PROGRESS,
        // is then expected to be purged with no disk-full signal at all.
        PurgeManager purgeManager = _graph.get(PurgeManager.class);
        waitFor(() -> purged(a3));

        // a2 is open on screen; a download then finds the disk full.
        Object articleView = new Object();
        // The blocker is keyed by the freshly loaded article and the view object; the same view
        // object has to be passed again to unregister it.
        purgeManager.registerPurgeBlocker(Article.getDao().queryForId(a2.getId()), articleView, false);
        // a1 (access time 1000) has no blocker and is purged, while a2 (2000) is blocked, so its
        // folder and its flags must stay as they were.
        purgeManager.onDiskFullFailure();
        waitFor(() -> purged(a1));
        assertTrue(root(a2).isDirectory());
        assertEquals(DownloadPart.PRE_DOWNLOADED_ASSETS.mask, flags(a2));

        // Closed, a2 goes back in the queue, and the next full disk takes it.
        purgeManager.unregisterPurgeBlocker(Article.getDao().queryForId(a2.getId()), articleView, false, true);
        // Unregistering alone frees nothing; a2's folder stays until the next disk-full signal.
        assertTrue(root(a2).isDirectory());
        purgeManager.onDiskFullFailure();
        waitFor(() -> purged(a2));
    }

    /** A stored article with download flags, last access time and 1 kB of files. */
    private Article downloaded(String name, int downloadFlags, long lastAccessedTime) throws Exception {
        // Minimal delivery-service JSON; the name is spliced in unescaped, so it must contain no
        // quote or backslash.
        String json = "{ \"entityType\": \"article\", \"entityName\": \"" + name + "\", \"entityId\": \"urn:localproj:article:" + name + "\","
                + " \"version\": \"1\", \"_links\": { \"self\": { \"href\": \"/publication/localproj/article/" + name + ";version=1\" } } }";
        Article article = _graph.get(EntityFactory.class).getOrCreateArticle(
                _graph.get(EntityDeliveryServiceParser.class).parseArticle(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
        article.persist();
        // The raw update runs after persist, so the flags and access time are set in the row while
        // the in-memory Article keeps its own values.
        Article.getDao().updateRaw("UPDATE `article` SET `downloadFlags` = ?, `lastAccessedTime` = ? WHERE `id` = ?",
                String.valueOf(downloadFlags), String.valueOf(lastAccessedTime), article.getId());
        File root = root(article);
        // mkdirs returns false if the folder already exists, so each name must be new to this
        // storage.
        assertTrue(root.mkdirs());
        Files.write(new File(root, "index.html").toPath(), new byte[1024]);
        return article;
    }

    private static File root(Article article) {
        // The same path serves both for creating the files and for checking that they are gone.
        return new File(MainApplication.getAppContext().getExternalFilesDir(null), article.getLocalStorageId());
    }

    /** Its files gone, and stored as downloading nothing. */
    private static boolean purged(Article article) throws Exception {
        // A folder deleted with its flags still set, or flags cleared with the folder left, both
        // count as not purged.
        return !root(article).exists() && flags(article) == DownloadPart.NOTHING.mask;
    }

    private static int flags(Article article) throws Exception {
        // queryRawValue returns a long; the cast lets it be compared with the int masks.
        return (int) Article.getDao().queryRawValue("SELECT `downloadFlags` FROM `article` WHERE `id` = ?", article.getId());
    }
}
