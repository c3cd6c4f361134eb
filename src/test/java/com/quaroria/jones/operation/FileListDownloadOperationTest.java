/*
 * Runs FileListDownloadOperation through the real download manager against an HttpServer on the
 * loopback interface, which serves an HTML page and a 200 KiB binary file. The FileList subclass
 * supplies the list of names and MD5 sums and downloads every file. It also reports a fixed
 * progress total and records which completion callback ran. Each test builds the operation as the
 * app's factory would and waits for it to finish. It then checks the state, the callbacks, the
 * progress and whether each file reached the final folder or stayed in the temporary one.
 */
package com.quaroria.jones.operation;

import android.content.Context;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dagger.ObjectGraph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * File list downloads against a local HTTP server, through the download manager.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListDownloadOperationTest {

    private static final byte[] INDEX = "<html><body>Article</body></html>".getBytes(StandardCharsets.UTF_8);
    /**
     * Filled by the static block below with a repeating pattern, so the comparison after download
     * checks every byte.
     */
    private static final byte[] IMAGE = new byte[200 * 1024];

    static {
        for (int i = 0; i < IMAGE.length; i++) {
            IMAGE[i] = (byte) (i * 31);
        }
    }

    private HttpServer _server;
    private ExecutorService _serverExecutor;
    private String _baseUrl;
    private File _tempRoot;
    private File _root;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and the base URL below is built from the port
        // actually bound.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/index.html", INDEX);
        serve("/img/a.jpg", IMAGE);
        // The cached pool lets the server answer both files' requests at once.
        _serverExecutor = Executors.newCachedThreadPool();
        _server.setExecutor(_serverExecutor);
        _server.start();
        _baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort() + "/";

        Context context = RuntimeEnvironment.getApplication();
        // Downloads go first into a temporary folder under the cache and are expected to end up in
        // the final folder under files.
        _tempRoot = new File(context.getCacheDir(), "download-temp");
        _root = new File(context.getFilesDir(), "download");
    }

    @After
    public void tearDown() {
        // Stops at once and shuts the handler threads down, so no server outlives its test.
        _server.stop(0);
        _serverExecutor.shutdownNow();
    }

    @Test
    public void downloadsEachFileIntoPlace() throws Exception {
        // The page is given its real MD5 and the image is given null; the test expects the image
        // to be accepted without a check.
        FileList operation = start(new String[][] {{"index.html", md5Hex(INDEX)}, {"img/a.jpg", null}});
        operation.waitForCompletion();

        assertEquals(OperationState.COMPLETED, operation.getState());
        assertTrue(operation.succeeded);
        assertArrayEquals(INDEX, Files.toByteArray(new File(_root, "index.html")));
        assertArrayEquals(IMAGE, Files.toByteArray(new File(_root, "img/a.jpg")));
        // A finished file is expected to be moved out of the temporary folder, not left behind as
        // a copy.
        assertFalse(new File(_tempRoot, "img/a.jpg").exists());
        // The progress total is both files' lengths, so a full count means every byte was counted.
        assertEquals(INDEX.length + IMAGE.length, operation.getProgress().getCurrentProgress());
    }

    @Test
    public void md5MismatchFailsTheOperationAndKeepsTheFileOut() throws Exception {
        // The expected sum belongs to other bytes, so the check after download has to fail.
        FileList operation = start(new String[][] {{"index.html", md5Hex("something else".getBytes(StandardCharsets.UTF_8))}});
        operation.waitForCompletion();

        assertEquals(OperationState.FAILED, operation.getState());
        assertTrue(operation.getThrowable().getMessage().contains("md5 mismatch"));
        assertTrue(operation.failed);
        assertFalse(operation.succeeded);
        // The file that failed its check is found in neither the final folder nor the temporary
        // one.
        assertFalse(new File(_root, "index.html").exists());
        assertFalse(new File(_tempRoot, "index.html").exists());
    }

    private void serve(String path, final byte[] body) {
        _server.createContext(path, exchange -> {
            // The length is sent up front, so the body goes out with a fixed length rather than
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static String md5Hex(byte[] data) {
        // Guava's MD5 as lowercase hex; the suppression covers the deprecation of MD5 there.
        return Hashing.md5().hashBytes(data).toString();
    }

    /** Builds the operation as OperationFactory does: injected, registered, owned, started. */
    private FileList start(String[][] files) throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        FileList operation = new FileList(files, graph.get(DpsDownloadManager.class));
        // Assigns by hand the four fields that injection would fill. It then calls postConstruct,
        // sets an owner delegate built with null and starts the operation.
        operation._operationManager = graph.get(OperationManager.class);
        operation._signalFactory = graph.get(SignalFactory.class);
        operation._executor = graph.get(BackgroundExecutor.class);
        operation._threadUtils = graph.get(ThreadUtils.class);
        operation.postConstruct();
        operation.setOwner(new OperationOwnerDelegate(null));
        operation.start();
        return operation;
    }

    /** Downloads {name, md5} pairs from the local server; the progress total is both files. */
    private class FileList extends FileListDownloadOperation {
        private final String[][] _files;
        /**
         * Volatile because the callbacks may run on a background thread while the test thread
         * reads the flags.
         */
        volatile boolean succeeded = false;
        volatile boolean failed = false;

        FileList(String[][] files, DpsDownloadManager downloadManager) throws IOException {
            // Only the false flag, the two folders and the download manager are passed; the other
            // arguments are null.
            super(false, _tempRoot, _root, null, downloadManager, null, null, null);
            _files = files;
        }

        @Override
        protected void startDownloads() throws IOException {
            for (String[] file : _files) {
                // Each file is fetched from the server by its own name into the temporary folder
                // and given the same name under the final folder, along with its expected MD5 or
                // null.
                prepareAndStartDownload(_baseUrl + file[0], _tempRoot, _root, file[0], file[1], null, true);
            }
        }

        @Override
        protected boolean shouldDownload(String fileName) {
            // Every listed file is downloaded, and none is skipped as already present.
            return true;
        }

        @Override
        protected Purgeable getPurgeable() {
            return null;
        }

        @Override
        protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
            // A fixed total of both files' sizes, whatever pending downloads are passed in.
            return new FileListDownloadProgress(INDEX.length + IMAGE.length);
        }

        @Override
        protected void onOperationSuccess() {
            succeeded = true;
        }

        @Override
        protected void onOperationFailure() {
            failed = true;
        }
    }
}
