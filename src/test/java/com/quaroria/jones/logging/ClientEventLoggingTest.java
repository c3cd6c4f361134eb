/*
 * Checks what the app sends to the logging service, using the local services that
 * LocalServicesRule runs and that record client events. One test makes the download manager refuse
 * a download and reads the event this reports. The other calls LoggingService.logClientEvent
 * directly and inspects how its details are packed into the event's data field. Both tests wait
 * for the event, since it is recorded after the call returns.
 */
package com.quaroria.jones.logging;

import static com.quaroria.jones.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.downloadmanager.DpsDownloadTaskStatus;
import com.quaroria.jones.downloadmanager.IDpsDownloadTaskResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import dagger.ObjectGraph;

/**
 * Errors the app reports to the logging service, whose address the configuration service gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientEventLoggingTest {

    /**
     * Starts the local services for each test and exposes them through get(), with their base URL
     * and the client events they received.
     */
    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();
    private ObjectGraph _graph;

    @Before
    public void startTheServices() throws Exception {
        // The application's object graph supplies the download manager, the logging service and
        // the analytics tracker.
        _graph = MainApplication.getApplication().getApplicationGraph();
    }

    @Test
    public void aDownloadThatCannotStartIsReported() throws Exception {
        // createDownload is expected to refuse this call, return no task and report a
        // DownloadError whose message names the null temp parameter.
        DpsDownloadTask task = _graph.get(DpsDownloadManager.class).createDownload(
                new URL(_services.get().getBaseUrl() + "/privacy.html"), null, new File("privacy.html"), null, null, new IgnoredResponse());
        assertNull(task);

        // Only the count is polled, and the event is read once the service has recorded it.
        waitFor(() -> _services.get().getClientEvents().size() == 1);
        Map<String, String> event = _services.get().getClientEvents().get(0);
        assertEquals("DownloadError", event.get("code"));
        assertEquals("errorType=missingData", event.get("description"));
        assertEquals("message=temp parameter passed to DpsDownloadManager.createDownload is null", event.get("data"));
        assertEquals("localproj", event.get("accountId"));
        assertEquals("com.quaroria.jones", event.get("appId"));
        // The session id is expected to be the analytics tracker's device id, and no entity id is
        // sent because the download has none.
        assertEquals(_graph.get(AnalyticsTracker.class).getDeviceId(), event.get("sessionId"));
        assertFalse(event.containsKey("entityId"));
    }

    @Test
    public void detailsAreSentAsPairsLeavingOutTheMissingOnes() throws Exception {
        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.httpStatusCode = "404";
        payload.requestUrl = "http://127.0.0.1:8765/edge/missing";
        // The nulls are the details this event lacks, and they are expected to be left out of the
        // data rather than sent as empty pairs.
        _graph.get(LoggingService.class).logClientEvent("urn:localproj:article:a1", LoggingService.ClientEvent.ArticleDownloadError,
                LoggingService.ClientEventErrorType.failureResponse, null, "a1", null, null, "not found",
                LoggingService.ClientEventUnderlyingReason.RequestFailed, payload);

        waitFor(() -> _services.get().getClientEvents().size() == 1);
        Map<String, String> event = _services.get().getClientEvents().get(0);
        assertEquals("urn:localproj:article:a1", event.get("entityId"));
        assertEquals("ArticleDownloadError", event.get("code"));
        assertEquals("errorType=failureResponse", event.get("description"));
        // The article's pairs and the payload's, each "key=value", separated by spaces; the
        // missing ones (integrator, sizes, status text) are left out.
        String data = event.get("data");
        for (String pair : Arrays.asList("articleId=a1", "message=not found", "underlayingReason=RequestFailed",
                "httpStatusCode=404", "requestUrl=http://127.0.0.1:8765/edge/missing")) {
            assertTrue(data, data.contains(pair));
        }
        // Equal lengths before and after trimming mean the pairs are joined with no leading or
        // trailing space.
        assertEquals(data.length(), data.trim().length());
        assertFalse(data.contains("integratorId") || data.contains("responseSize") || data.contains("httpStatusString"));
    }

    /**
     * The callbacks do nothing, because the refused download never starts.
     */
    private static class IgnoredResponse implements IDpsDownloadTaskResponse {
        @Override
        public void onTaskStarted(DpsDownloadTask task) {
        }

        @Override
        public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal) {
        }

        @Override
        public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable error) {
        }
    }
}
