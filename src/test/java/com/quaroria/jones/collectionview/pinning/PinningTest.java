/*
 * Runs PinManager against a local HTTP server that answers 404 to every request. Collections are
 * built from JSON through the app's own parser and entity factory. Each test names its collection,
 * pins it and waits until the operation ends and a notification is posted. It then checks the pin
 * state, the operation PinManager keeps, the notification text, and that the progress service was
 * started and then stopped. The paged collection's next-page link is what sends the pin to the
 * server: a 404 ends the pin with an error, and a stopped server leaves it in progress.
 */
package com.quaroria.jones.collectionview.pinning;

import static com.quaroria.jones.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.FilteredCollection.PinState;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import dagger.ObjectGraph;

/**
 * Pinning a collection the user picked, as PinManager runs it: how a failed page fetch ends the
 * pin, and what the notifications say.
 */
@RunWith(RobolectricTestRunner.class)
public class PinningTest {

    /**
     * Parent collection with no elements; it only holds the element that links it to the
     * collection under test.
     */
    private static final String TOP = """
        { "entityType": "view", "entityName": "top", "entityId": "urn:localproj:view:top", "version": "1",
          "_links": { "self": { "href": "/publication/localproj/view/top;version=1?deviceSegment=phone_android" } },
          "elements": { "totalNumberOfItems": 0, "elements": [] } }
        """;

    /** One page fetched of two; the next one is on the delivery server. */
    private static final String SUB_PAGED = """
        { "entityType": "view", "entityName": "sub", "entityId": "urn:localproj:view:sub", "version": "1",
          "title": "Weekend",
          "_links": { "self": { "href": "/publication/localproj/view/sub;version=1?deviceSegment=phone_android" } },
          "elements": { "totalNumberOfItems": 2, "elements": [
              { "entityType": "article", "entityName": "a1", "entityId": "urn:localproj:article:a1", "sortValue": "0001",
                "_links": { "self": { "href": "/publication/localproj/article/a1;version=1?deviceSegment=phone_android" },
                            "cardTemplate": { "href": "/publication/localproj/cardtemplate/small;version=1", "entityName": "small" } } } ],
            "_links": { "next": { "href": "/publication/localproj/view/sub;version=1/elements?page=1" } } },
          "layout": { "entityName": "grid", "isShell": false, "cellsPerLine": 2, "cellAspectRatio": 1.5,
                      "_links": { "self": { "href": "/publication/localproj/layout/grid;version=1" } } } }
        """;

    /**
     * No elements and no next link, so the pin completes without any request to the server
     * succeeding.
     */
    private static final String SUB_COMPLETE = """
        { "entityType": "view", "entityName": "sub", "entityId": "urn:localproj:view:sub", "version": "1",
          "title": "Weekend",
          "_links": { "self": { "href": "/publication/localproj/view/sub;version=1?deviceSegment=phone_android" } },
          "elements": { "totalNumberOfItems": 0, "elements": [] },
          "layout": { "entityName": "grid", "isShell": false, "cellsPerLine": 2, "cellAspectRatio": 1.5,
                      "_links": { "self": { "href": "/publication/localproj/layout/grid;version=1" } } } }
        """;

    private HttpServer _server;
    private ObjectGraph _graph;
    private PinManager _pinManager;
    private NotificationManager _notificationManager;
    /**
     * Element joining top and the last collection built; collection() sets it, so collection()
     * must run before pin() or the resume test use it.
     */
    private CollectionElement _element;

    @Before
    public void setUp() throws Exception {
        // The delivery server answers every request with a 404.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path; a more specific context added later, as in the
        // progress test, takes precedence by longest prefix.
        _server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        _server.start();

        Application app = RuntimeEnvironment.getApplication();
        // The endpoints the configuration service handed out before; no configuration server runs.
        app.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE).edit()
                .putString("edge", "http://127.0.0.1:" + _server.getAddress().getPort())
                .commit();

        // PinManager and the parser come from the application's own graph, so they share its
        // database and the edge endpoint just written.
        _graph = ((MainApplication) app).getApplicationGraph();
        _pinManager = _graph.get(PinManager.class);
        _notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Stopped with no delay; the next setUp binds a new server on a new free port.
        _server.stop(0);
    }

    @Test
    public void completedPinIsAnnouncedUntilTheCollectionIsUnpinned() throws Exception {
        // Here every "sub" in the JSON becomes "complete", so this collection's rows stay apart
        // from those of other tests.
        FilteredCollection sub = collection(SUB_COMPLETE, "complete");

        pin(sub);

        assertTrue(sub.isPinStateSet(PinState.PINNED));
        Notification notification = shadowOf(_notificationManager).getNotification(sub.getId(), 40085);
        assertEquals("Weekend", shadowOf(notification).getContentTitle());
        assertEquals("Downloaded for offline reading", shadowOf(notification).getContentText());
        assertStartedThenStopped();

        // The unpin dialog unpins off the main thread.
        Thread unpin = new Thread(() -> {
            try {
                // Checked exceptions from the wait are wrapped to fit the Runnable.
                _pinManager.unpinCollection(sub).waitForCompletion();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        unpin.start();
        // join also makes the thread's writes visible here before the state is asserted.
        unpin.join();
        assertTrue(sub.isPinStateSet(PinState.NONE));
        // Unpinning also removes the completed-pin notification.
        assertNull(shadowOf(_notificationManager).getNotification(sub.getId(), 40085));
    }

    @Test
    public void contentErrorEndsThePinWithError() throws Exception {
        // The name puts the next-page link on a path only the root context answers, with a 404.
        FilteredCollection sub = collection(SUB_PAGED, "notfound");

        pin(sub);

        assertTrue(sub.isPinStateSet(PinState.PINNED_WITH_ERROR));
        // After a content error PinManager holds no operation for the collection, while after a
        // network loss the failed operation stays for a retry.
        assertNull(_pinManager.getPinOperation(sub));
        assertFailureNotification(sub, "Content not found");
        assertStartedThenStopped();
    }

    @Test
    public void lostNetworkKeepsThePinInProgressForARetry() throws Exception {
        FilteredCollection sub = collection(SUB_PAGED, "offline");
        // With the server stopped, the page fetch cannot connect at all instead of getting a 404.
        _server.stop(0);

        pin(sub);

        assertTrue(sub.isPinStateSet(PinState.PIN_IN_PROGRESS));
        // The operation stays registered though it failed; this is what tells a network loss from
        // a content error.
        assertEquals(OperationState.FAILED, _pinManager.getPinOperation(sub).getState());
        assertFailureNotification(sub, "No internet connection");
        assertStartedThenStopped();
    }

    @Test
    public void pinInProgressOfACollectionWithoutProductIdsResumesAtTheNextStart() throws Exception {
        FilteredCollection sub = collection(SUB_PAGED, "free");
        _server.stop(0);
        pin(sub); // left in progress, as a lost network leaves it
        // Stored so that a new PinManager, scanning at startup, finds this pin left in progress.
        _element.persist();

        // The next start's PinManager, as the graph builds it, goes through the pinned collections.
        Constructor<?> constructor = PinManager.class.getConstructors()[0];
        // Each constructor parameter is resolved by type from the same graph, so the new manager
        // is built as the app builds it and runs its startup work on the shared database.
        PinManager next = (PinManager) constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(_graph::get).toArray());
        // Passes once the new manager has started an operation again for the collection it found
        // in progress.
        waitFor(() -> next.getPinOperation(sub) != null);
    }

    @Test
    public void progressNotificationShowsThePinWhileItRuns() throws Exception {
        // The next page of this collection comes once the test lets it.
        CountDownLatch release = new CountDownLatch(1);
        // Registered after setUp, this context catches the "slow" collection's next-page request
        // and holds it on the latch, so the pin stays under way while the service is inspected.
        _server.createContext("/publication/localproj/view/slow", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the 404 is still sent.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        FilteredCollection sub = collection(SUB_PAGED, "slow");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        try {
            // Not waited for: the pin must still be running when the service's notification is
            // read.
            _pinManager.pinCollection(_element, sub);
            Intent started = null;
            // Polls up to 200 times at 10 ms, about two seconds, for PinManager to start the
            // progress service; getNextStartedService removes the intent it returns.
            for (int i = 0; i < 200 && started == null; i++) {
                started = app.getNextStartedService();
                Thread.sleep(10);
            }
            assertNotNull(started);

            // Robolectric records the start intent but does not run the service, so it is built
            // with that intent and onCreate and onStartCommand (flags 0, start id 1) are run here.
            PinNotificationService service = Robolectric.buildService(PinNotificationService.class, started)
                    .create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Weekend", shadowOf(notification).getContentTitle());
            assertEquals("Downloading…", shadowOf(notification).getContentText());
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        } finally {
            // Released in finally so the held request is answered even when an assertion fails,
            // before tearDown stops the server.
            release.countDown();
        }
    }

    /**
     * The collection, under a name of its own: the database helper, and so the rows, outlive a
     * test.
     */
    private FilteredCollection collection(String json, String name) throws Exception {
        // With name "slow" the next link becomes
        // /publication/localproj/view/slow;version=1/elements?page=1, the path the progress test's
        // context catches.
        json = json.replace("sub", name);
        EntityDeliveryServiceParser parser = _graph.get(EntityDeliveryServiceParser.class);
        EntityFactory entityFactory = _graph.get(EntityFactory.class);
        Collection top = entityFactory.getOrCreateCollection(parser.parseCollection(utf8(TOP)));
        FilteredCollection sub = entityFactory.getOrCreateFilteredCollection(parser.parseCollection(utf8(json)));
        sub.persist();
        // Creates the element that joins top and the new collection; pin() and the resume test pin
        // through it.
        _element = entityFactory.createCollectionElement(top, sub, 0, 0, "0001", null);
        return sub;
    }

    /** Pins as the pin button does, and waits for PinManager to have handled the end. */
    private void pin(FilteredCollection collection) throws Exception {
        Operation operation = _pinManager.pinCollection(_element, collection);
        try {
            operation.waitForCompletion();
        } catch (Exception e) {
            // a failed pin throws here; its outcome is read from the collection
        }
        // The operation can end before PinManager posts its notification, so this polls up to
        // about two seconds for any notification; the empty synchronized block after it waits for
        // whoever holds PinManager's monitor to let go.
        for (int i = 0; i < 200 && shadowOf(_notificationManager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // PinManager notifies under its lock, and updates the progress service before letting go.
        synchronized (_pinManager) {
        }
    }

    private void assertFailureNotification(FilteredCollection collection, String reason) {
        // Failures use the same tag and id as a completed pin, so Android replaces one
        // notification with the other; the reason goes in the sub text.
        Notification notification = shadowOf(_notificationManager).getNotification(collection.getId(), 40085);
        assertNotNull(notification);
        assertEquals("Download failed", shadowOf(notification).getContentText());
        assertEquals(reason, notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    /** The progress service ran while the pin was under way, and was stopped once it ended. */
    private void assertStartedThenStopped() {
        // The shadow's queues hand intents out in order and remove them, so this reads the first
        // start and the first stop recorded since the test began.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started = app.getNextStartedService();
        assertNotNull(started);
        assertEquals(PinNotificationService.class.getName(), started.getComponent().getClassName());
        Intent stopped = app.getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(PinNotificationService.class.getName(), stopped.getComponent().getClassName());
    }

    /**
     * The parser reads streams, so each JSON string is passed as its UTF-8 bytes.
     */
    private static ByteArrayInputStream utf8(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }
}
