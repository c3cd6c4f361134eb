/*
 * Checks that model entities survive a round trip through the database, and that persisting does
 * not block on a held write lock. Each reload first clears the ModelObjectCache, so the query has
 * to build a new object from the stored row rather than return the cached one. Queries are made
 * under the class's DATABASE_LOCK. The third test runs persist on a second thread while the test
 * thread holds the entity's write lock, and it fails if persist does not finish within ten
 * seconds.
 */
package com.quaroria.jones.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import dagger.ObjectGraph;

@RunWith(RobolectricTestRunner.class)
public class EntityPersistenceTest {

    /**
     * The template carries margins, a border, image settings and a metadata group, so the
     * serialized groups are read back along with the plain columns.
     */
    private static final String CARD_TEMPLATE = """
        { "entityType": "cardTemplate", "entityName": "card", "entityId": "urn:testproj:cardtemplate:card",
          "version": "2", "modified": "2016-01-02T03:04:05Z", "blueprint": "image-top", "width": 2, "height": 1,
          "margins": { "left": "4dip" },
          "borders": { "top": { "stroke": "2dip", "color": "#FF0000" } },
          "image": { "aspectRatio": 1.5 },
          "metadataGroup": { "field1": { "text": "{{title}}", "fontSize": "14dip" } },
          "_links": { "self": { "href": "/publication/testproj/cardtemplate/card;version=2" } } }
        """;

    private ObjectGraph _graph;
    private EntityFactory _entityFactory;

    @Before
    public void setUp() {
        _graph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
        _entityFactory = _graph.get(EntityFactory.class);
    }

    @Test
    public void cardTemplateComesBackFromTheDatabase() throws Exception {
        EntityDeliveryServiceParser parser = _graph.get(EntityDeliveryServiceParser.class);
        CardTemplate template = _entityFactory.getOrCreateCardTemplate(parser.parseCardTemplate(
                new ByteArrayInputStream(CARD_TEMPLATE.getBytes(StandardCharsets.UTF_8))));
        // Writes the row that the query below reads back.
        template.persist();

        // Emptying the cache forces the query to build a fresh object from the row.
        _graph.get(ModelObjectCache.class).clearAll();
        CardTemplate reloaded;
        // The query holds the same lock the entity class declares for its database access.
        synchronized (CardTemplate.DATABASE_LOCK) {
            reloaded = CardTemplate.getDao().queryForId(template.getId());
        }

        // A different object that still equals the original shows that the row round-tripped.
        assertNotSame(template, reloaded);
        assertEquals(template, reloaded);
        // the entity part: identity from the id, the rest from its columns
        assertEquals("/publication/testproj/cardtemplate/card;version=2", reloaded.getSelfHref());
        assertEquals("CardTemplate", reloaded.getType());
        assertEquals("card", reloaded.getName());
        assertEquals("urn:testproj:cardtemplate:card", reloaded.getEntityId());
        assertEquals("2", reloaded.getVersion());
        assertEquals(template.getModified(), reloaded.getModified());
        assertFalse(reloaded.isShell());
        // loaded rows are injected and post-constructed on their way out of the database
        assertNotNull(reloaded.getChangedSignal());
        // the template part, serialized groups included
        assertEquals(template.getIndex(), reloaded.getIndex());
        assertEquals(2, reloaded.getWidth());
        assertEquals(CardTemplate.CardBlueprint.IMAGE_ON_TOP, reloaded.getBlueprint());
        assertEquals("4dip", reloaded.getMargin(CardTemplate.Layout.LEFT));
        // The stored colour string comes back as an ARGB int with full alpha.
        assertEquals(0xFFFF0000, reloaded.getBorder(CardTemplate.Layout.TOP).color);
        assertEquals(1.5, reloaded.getImage().aspectRatio, 0.0);
        assertEquals("{{title}}", reloaded.getMetadataGroup().field1.text);
    }

    @Test
    public void referenceReloadsItsCurrentVersionAsItsOwnType() throws Exception {
        // Creates and persists the publication the reference will point at.
        Publication publication = _entityFactory.createPublication("testproj", "/publication/testproj?deviceSegment=phone_android");
        publication.persist();
        UnversionedReference<Publication> reference =
                _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
        reference.persist();
        // a new reference also persists itself in the background; its write may still be under way
        for (int i = 0; i < 100 && !UnversionedReference.getDao().idExists("urn:testproj"); i++) {
            Thread.sleep(20);
        }

        _graph.get(ModelObjectCache.class).clearAll();
        UnversionedReference<?> reloaded;
        synchronized (UnversionedReference.DATABASE_LOCK) {
            reloaded = UnversionedReference.getDao().queryForId("urn:testproj");
        }

        // the row holds only the entity's id; its type prefix leads to the publication table
        Entity<?> current = reloaded.getCurrent();
        // The reloaded reference yields a new Publication with the same id, built as a shell
        // rather than loaded in full.
        assertTrue(current instanceof Publication);
        assertNotSame(publication, current);
        assertEquals(publication.getId(), current.getId());
        assertTrue(current.isShell());
    }

    @Test
    public void persistDoesNotWaitForAnUpdateUnderWay() throws Exception {
        // A collection's update holds its write lock while the factory, on another thread and
        // under its own locks, persists the elements of a parent collection, this one among them.
        Publication publication = _entityFactory.createPublication("testproj", "/publication/testproj?deviceSegment=phone_android");
        ExecutorService factoryThread = Executors.newSingleThreadExecutor();
        // The test thread takes the write lock first, as an update under way would hold it.
        publication._writeLock.lock();
        try {
            // Calling get with a timeout turns a persist that waits for the lock into a
            // TimeoutException and a failed test, rather than a hang.
            factoryThread.submit(() -> {
                publication.persist();
                return null;
            }).get(10, TimeUnit.SECONDS);
        } finally {
            // The lock is released and the executor shut down even after a timeout, so a persist
            // still blocked can finish and its thread can end.
            publication._writeLock.unlock();
            factoryThread.shutdown();
        }
    }
}
