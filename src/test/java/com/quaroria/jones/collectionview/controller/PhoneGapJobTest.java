package com.quaroria.jones.collectionview.controller;

import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.advance;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.findAll;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.webkit.WebView;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** J9: the articles that a PhoneGap server lists in its articles.json, shown from the server as they are. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneGapJobTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();
    /**
     * _phoneGap is created in startServers and stopped in stopServers, so each test gets its own
     * server.
     */
    private HttpServer _phoneGap;
    private String _server;

    @Before
    public void startServers() throws Exception {
        // Port 0 makes the system choose a free port. A backlog of 0 selects the system's default
        // backlog.
        _phoneGap = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        _server = "127.0.0.1:" + _phoneGap.getAddress().getPort();
        // The list holds "first" and then "second"; the tests expect the app to focus the first
        // entry on start.
        String articlesJson = "{\"articles\": [" + article("first", "First page") + ", " + article("second", "Second page") + "]}";
        // One context on "/" answers every path. Only an exact /articles.json request gets the
        // JSON; any other path, such as /first/index.html, gets the HTML page.
        _phoneGap.createContext("/", exchange -> {
            boolean list = "/articles.json".equals(exchange.getRequestURI().getPath());
            byte[] body = (list ? articlesJson : "<html><body>A page</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", list ? "application/json" : "text/html");
            // Passing the body's byte length sends a fixed-length response, and the headers must
            // be sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream through try-with-resources completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // start() comes after createContext so that no request can arrive before the handler
        // exists.
        _phoneGap.start();
    }

    @After
    public void stopServers() {
        // A delay of 0 stops the server without waiting for open exchanges, which releases the
        // port after each test.
        _phoneGap.stop(0);
    }

    @Test
    public void serverArticlesShowAsPagesLoadedFromTheServer() throws Exception {
        CollectionActivity activity = start(launcher().putExtra("phonegapServer", _server)).get();
        View screen = activity.getWindow().getDecorView();

        awaitFocus(activity, "first");
        await(() -> webViewShowing(screen, "http://" + _server + "/first/index.html") != null);
        assertNotNull(findText(activity.findViewById(R.id.drawer_list), "Second page"));
    }

    @Test
    public void drawerRowAndUpMoveBetweenTheServerArticles() throws Exception {
        CollectionActivity activity = start(launcher().putExtra("phonegapServer", _server)).get();
        awaitFocus(activity, "first");
        findText(activity.findViewById(R.id.drawer_list), "Second page").performClick();
        awaitFocus(activity, "second");
        advance(1000); // its scroll animation ends

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The first ImageButton found in the toolbar is the one clicked as up.
        find(toolbar, ImageButton.class).performClick();
        awaitFocus(activity, "first");
    }

    @Test
    public void goToHomeLinkOfAServerArticleBringsTheFirstArticle() throws Exception {
        CollectionActivity activity = start(launcher().putExtra("phonegapServer", _server)).get();
        View screen = activity.getWindow().getDecorView();
        awaitFocus(activity, "first");
        findText(activity.findViewById(R.id.drawer_list), "Second page").performClick();
        awaitFocus(activity, "second");
        advance(1000); // its scroll animation ends

        WebView page = webViewShowing(screen, "http://" + _server + "/second/index.html");
        // Calling the web view client directly has the same effect as the page following a link,
        // with no real load involved.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "goto://ApplicationViewState/library");
        awaitFocus(activity, "first");
    }

    /** The web view in the tree that loaded the url last. */
    private static WebView webViewShowing(View view, String url) {
        // webViewShowing returns null while no web view has loaded the url yet, which is what lets
        // await poll it.
        for (WebView webView : findAll(view, WebView.class)) {
            if (url.equals(shadowOf(webView).getLastLoadedUrl())) {
                return webView;
            }
        }
        return null;
    }

    private String article(String name, String title) {
        return "{\"entityName\": \"" + name + "\", \"title\": \"" + title + "\", \"_links\": {"
                + "\"self\": {\"href\": \"http://" + _server + "/" + name + "/\"}, "
                + "\"contentUrl\": {\"href\": \"http://" + _server + "/" + name + "/index.html\"}}}";
    }
}
