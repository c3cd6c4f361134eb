/*
 * Checks ArticlesJsonParser, taken from the application's object graph, against inline
 * articles.json documents. It also runs the download-and-parse operation against a loopback server
 * that answers 404 to every path. A parsed entry must come out sideloaded, served from PhoneGap
 * and parsed, and every malformed document must end in IOException.
 */
package com.quaroria.jones.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.operation.OperationFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** What a PhoneGap server's articles.json must hold, and a server that has none. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesJsonTest {

    private final ArticlesJsonParser _parser = MainApplication.getApplication().getApplicationGraph().get(ArticlesJsonParser.class);

    @Test
    public void articlesAreServedAsTheyAreAndMalformedListsAreRefused() throws Exception {
        List<ArticleDescriptor> articles = parse("{\"articles\": [{\"entityName\": \"a\", \"title\": \"A\", \"_links\": {"
                + "\"self\": {\"href\": \"http://h:1/a/\"}, \"contentUrl\": {\"href\": \"http://h:1/a/index.html\"}}}]}");
        assertEquals(1, articles.size());
        ArticleDescriptor article = articles.get(0);
        assertEquals("a", article.name);
        assertEquals("http://h:1/a/index.html", article.links.get("contentUrl").href);
        // An entry read from articles.json counts as a complete article, not a shell.
        assertTrue(article.isSideloaded && article.isServedFromPhoneGap && article.isParsed && !article.isShell);

        // In turn these documents have no articles key, give the key as an object, list a bare
        // string, lack the self link, or aren't JSON; an exception of any other type makes the
        // test error.
        for (String malformed : new String[]{"{}", "{\"articles\": {}}", "{\"articles\": [\"a\"]}",
                "{\"articles\": [{\"entityName\": \"no self link\"}]}", "not json"}) {
            try {
                parse(malformed);
                fail("Accepted " + malformed);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void serverWithoutArticlesJsonGivesNoArticles() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the second 0 asks for
        // the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            OperationFactory factory = MainApplication.getApplication().getApplicationGraph().get(OperationFactory.class);
            // The operation takes host:port without a scheme and returns null, not an empty list,
            // when the server has no articles.json.
            assertNull(factory.createDownloadAndParseArticlesJsonOperation().execute("127.0.0.1:" + server.getAddress().getPort()));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    private List<ArticleDescriptor> parse(String json) throws IOException {
        return _parser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }
}
