// Part of the local stand-in for the app's remote services: the delivery service ("edge").
package localservices;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Entities are the authored documents {type}/{name}.json of the content folder (type: publication,
 * view, layout, cardtemplate, article, banner), answered with their identity, version and links
 * added; an article's files are in article/{name}/, a shared resource's in shared/{name}/.
 * Requests ignore the ";version=N" of a path and answer the current version.
 * /publication/{P}/search?q={term} answers the articles that hold the term, as a collection.
 */
class Delivery {

    static final ObjectMapper JSON = new ObjectMapper();

    /** /publication/{P}[/{type}/{name}][;version=N][/rest] */
    private static final Pattern ENTITY_PATH =
            Pattern.compile("/publication/([^/;]+)(?:/([a-z]+)/([^/;]+))?(?:;version=[^/]*)?(/.*)?");
    private static final List<String> TYPES = Arrays.asList("view", "layout", "cardtemplate", "article", "banner");
    private static final String SYMBOLIC_LINK = "application/vnd.adobe.symboliclink+json";
    private static final int DEFAULT_PAGE_SIZE = 20;

    private final File _folder;
    private final Entitlements _entitlements;

    Delivery(File folder, Entitlements entitlements) {
        _folder = folder;
        _entitlements = entitlements;
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, List<String>> query = LocalServices.parseQuery(exchange.getRequestURI().getRawQuery());
        String segment = LocalServices.first(query, "deviceSegment", "phone_android");
        Matcher matcher = ENTITY_PATH.matcher(path);
        if (matcher.matches()) {
            String projectId = matcher.group(1);
            String type = matcher.group(2);
            String name = matcher.group(3);
            String rest = matcher.group(4);
            if (!file("publication", projectId).isFile()
                    || (type != null && (!TYPES.contains(type) || !file(type, name).isFile()))) {
                notFound(exchange, path);
            } else if (type == null) {
                if (rest == null) {
                    sendEntity(exchange, publication(projectId, segment));
                } else if ("/search".equals(rest) && LocalServices.first(query, "q", null) != null) {
                    search(exchange, projectId, LocalServices.first(query, "q", null), segment);
                } else {
                    notFound(exchange, path);
                }
            } else if (rest == null) {
                ObjectNode doc = entity(projectId, type, name, segment);
                if ("view".equals(type) && "all".equals(LocalServices.first(query, "embed", null))) {
                    embed(doc, projectId, name, segment);
                }
                sendEntity(exchange, doc);
            } else if ("view".equals(type) && "/elements".equals(rest)) {
                elements(exchange, projectId, name, segment, query);
            } else if ("article".equals(type)) {
                articleFile(exchange, projectId, name, rest);
            } else {
                notFound(exchange, path);
            }
        } else if (path.matches("/links/[^/]+") && new File(_folder, "shared/" + path.substring(7)).isDirectory()) {
            ObjectNode link = JSON.createObjectNode().put("href", "/shared/" + path.substring(7) + "/");
            LocalServices.send(exchange, 200, SYMBOLIC_LINK, link.toString());
        } else if (path.matches("/shared/[^/]+/") && new File(_folder, path).isDirectory()) {
            LocalServices.send(exchange, 200, "application/json", manifestJson(files(path, new File(_folder, path))));
        } else {
            LocalServices.sendFile(exchange, _folder, path);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Entity documents

    private ObjectNode publication(String projectId, String segment) throws IOException {
        ObjectNode doc = read("publication", projectId);
        doc.put("entityType", "publication").put("entityName", projectId).put("entityId", "urn:" + projectId)
                .put("version", version(doc));
        ObjectNode links = links(doc);
        links.putObject("self").put("href", "/publication/" + projectId + ";version=" + version(doc)
                + "?deviceSegment=" + segment);
        links.putObject("latestVersion").put("href", "/publication/" + projectId + "?deviceSegment=" + segment);
        links.putObject("search").put("href", "/publication/" + projectId + "/search?q={searchTerm}&deviceSegment=" + segment);
        links.putObject("getEntity").put("href", "/publication/" + projectId
                + "/{entityType}/{entityName}?deviceSegment=" + segment);
        // The app takes this href as the top-level content's latest version, whose refresh answers a
        // version of its own; so it names none.
        ObjectNode topLevelContent = link(projectId, "view", doc.remove("topLevelContent").asText(), segment);
        links.set("topLevelContentBrowsePage", topLevelContent.put("href", topLevelContent.get("href").asText().replaceFirst(";version=[^?]*", "")));
        return doc;
    }

    /** The authored document of type/name with its identity and links. */
    private ObjectNode entity(String projectId, String type, String name, String segment) throws IOException {
        ObjectNode doc = read(type, name);
        String self = selfHref(projectId, type, name, version(doc), segment);
        doc.put("entityType", "cardtemplate".equals(type) ? "cardTemplate" : type).put("entityName", name)
                .put("entityId", entityId(projectId, type, name)).put("version", version(doc));
        ObjectNode links = links(doc);
        links.putObject("self").put("href", self);
        String path = self.replaceFirst("\\?.*", "");
        if ("view".equals(type)) {
            String elements = path + "/elements?deviceSegment=" + segment;
            links.putObject("elements").put("href", elements + "&page=0");
            links.putObject("findElement").put("href", elements + "&find={entityType}:{entityName}");
            links.set("layout", link(projectId, "layout", doc.remove("layout").asText(), segment));
            doc.remove(Arrays.asList("elements", "pageSize"));
        } else if ("article".equals(type)) {
            links.putObject("articleFolio").put("href", path + "/manifest.xml");
            links.putObject("contentUrl").put("href", path + "/manifest.json");
            links.putObject("productIds").put("href", "/publication/" + projectId + "/article/" + name + "/productIds");
            doc.remove("sharedResources");
        } else if ("layout".equals(type)) {
            ArrayNode templates = JSON.createArrayNode();
            for (JsonNode template : doc.path("cardTemplates")) {
                templates.add(entity(projectId, "cardtemplate", template.asText(), segment));
            }
            doc.set("cardTemplates", templates);
        }
        return doc;
    }

    /**
     * What a view's "embed=all" asks for: its first page of elements, its layout, and the layout's
     * card templates (beside the layout, where the app takes them from).
     */
    private void embed(ObjectNode view, String projectId, String name, String segment) throws IOException {
        ObjectNode layout = entity(projectId, "layout", read("view", name).path("layout").asText(), segment);
        view.set("cardTemplates", layout.remove("cardTemplates"));
        view.set("layout", layout);
        view.set("elements", elementsPage(projectId, name, segment, 0));
    }

    /** A page of the view's authored "elements" ({entityType, entityName, cardTemplate}). */
    private void elements(HttpExchange exchange, String projectId, String name, String segment,
                          Map<String, List<String>> query) throws IOException {
        ObjectNode view = read("view", name);
        JsonNode items = view.path("elements");
        int pageSize = view.path("pageSize").asInt(DEFAULT_PAGE_SIZE);
        String find = LocalServices.first(query, "find", null);
        int page = Integer.parseInt(LocalServices.first(query, "page", "0"));
        if (find != null) {
            page = -1;
            for (int i = 0; i < items.size(); i++) {
                if (find.equals(items.get(i).path("entityType").asText() + ":" + items.get(i).path("entityName").asText())) {
                    page = i / pageSize;
                    break;
                }
            }
            if (page < 0) {
                notFound(exchange, find);
                return;
            }
        }
        LocalServices.send(exchange, 200, mimeType("viewelements"), elementsPage(projectId, name, segment, page).toString());
    }

    private ObjectNode elementsPage(String projectId, String name, String segment, int page) throws IOException {
        ObjectNode view = read("view", name);
        JsonNode items = view.path("elements");
        int pageSize = view.path("pageSize").asInt(DEFAULT_PAGE_SIZE);
        String pageHref = selfHref(projectId, "view", name, version(view), segment).replaceFirst("\\?.*", "")
                + "/elements?deviceSegment=" + segment + "&page=";
        ObjectNode doc = JSON.createObjectNode().put("totalNumberOfItems", items.size());
        ArrayNode elements = doc.putArray("elements");
        for (int i = page * pageSize; i < Math.min(items.size(), (page + 1) * pageSize); i++) {
            JsonNode item = items.get(i);
            String type = item.path("entityType").asText();
            ObjectNode element = entity(projectId, type, item.path("entityName").asText(), segment);
            if (!"view".equals(type)) {
                element.put("isShell", false);
            }
            element.put("sortValue", String.format("%06d", i + 1));
            links(element).set("cardTemplate", link(projectId, "cardtemplate", item.path("cardTemplate").asText(), segment));
            elements.add(element);
        }
        ObjectNode links = doc.putObject("_links");
        links.putObject("self").put("href", pageHref + page);
        if ((page + 1) * pageSize < items.size()) {
            links.putObject("next").put("href", pageHref + (page + 1));
        }
        if (page > 0) {
            links.putObject("prev").put("href", pageHref + (page - 1));
        }
        return doc;
    }

    /**
     * The articles whose title, short title, abstracts or keywords hold the term (any case): a
     * search collection on the top-level content's layout, with its elements, layout and card
     * templates embedded; each result takes the layout's first card template.
     */
    private void search(HttpExchange exchange, String projectId, String term, String segment) throws IOException {
        String self = exchange.getRequestURI().getRawPath().substring("/edge".length()) + "?" + exchange.getRequestURI().getRawQuery();
        String layoutName = read("view", read("publication", projectId).path("topLevelContent").asText()).path("layout").asText();
        ObjectNode layout = entity(projectId, "layout", layoutName, segment);
        String cardTemplate = read("layout", layoutName).path("cardTemplates").path(0).asText();
        ObjectNode doc = JSON.createObjectNode().put("entityType", "view").put("entityName", term)
                .put("entityId", "urn:" + projectId + ":search:" + term).put("version", "1").put("title", term)
                .put("openTo", "browsePage");
        ObjectNode links = doc.putObject("_links");
        links.putObject("self").put("href", self);
        links.set("layout", link(projectId, "layout", layoutName, segment));
        doc.set("cardTemplates", layout.remove("cardTemplates"));
        doc.set("layout", layout);
        ObjectNode page = doc.putObject("elements");
        ArrayNode elements = page.putArray("elements");
        for (String name : names("article")) {
            ObjectNode article = read("article", name);
            String text = String.join(" ", article.path("title").asText(), article.path("shortTitle").asText(),
                    article.path("abstract").asText(), article.path("shortAbstract").asText(), article.path("keywords").toString());
            if (text.toLowerCase().contains(term.toLowerCase())) {
                ObjectNode element = entity(projectId, "article", name, segment).put("isShell", false)
                        .put("sortValue", String.format("%06d", elements.size() + 1));
                links(element).set("cardTemplate", link(projectId, "cardtemplate", cardTemplate, segment));
                elements.add(element);
            }
        }
        page.put("totalNumberOfItems", elements.size());
        page.putObject("_links").putObject("self").put("href", self);
        LocalServices.send(exchange, 200, mimeType("search"), doc.toString());
    }

    /** manifest.xml and manifest.json computed from article/{name}/, then its files; productIds. */
    private void articleFile(HttpExchange exchange, String projectId, String name, String rest) throws IOException {
        ObjectNode article = read("article", name);
        File folder = new File(_folder, "article/" + name);
        if ("/productIds".equals(rest)) {
            ObjectNode doc = JSON.createObjectNode();
            doc.set("productIds", article.path("productIds").isArray() ? article.get("productIds") : JSON.createArrayNode());
            LocalServices.send(exchange, 200, mimeType("productids"), doc.toString());
            return;
        }
        boolean isManifest = "/manifest.xml".equals(rest) || "/manifest.json".equals(rest);
        if (isManifest && "protected".equalsIgnoreCase(article.path("accessState").asText())
                && !_entitlements.acceptsTicket(exchange.getRequestHeaders().getFirst("x-es-ticket"),
                        exchange.getRequestHeaders().getFirst("x-es-signature"), article.path("productIds"))) {
            LocalServices.send(exchange, 403, "text/plain", "No entitlement for " + name);
        } else if ("/manifest.xml".equals(rest)) {
            LocalServices.send(exchange, 200, "application/xml", manifestXml(files("", folder)));
        } else if ("/manifest.json".equals(rest)) {
            List<String[]> links = new ArrayList<String[]>();
            for (JsonNode shared : article.path("sharedResources")) {
                links.add(new String[]{"/links/" + shared.asText(), SYMBOLIC_LINK, "0", null});
            }
            LocalServices.send(exchange, 200, "application/json", manifestJson(links));
        } else {
            LocalServices.sendFile(exchange, folder, rest);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Manifests

    /** {href, type, length, md5} of each file under folder, the href being prefix + its path. */
    private static List<String[]> files(String prefix, File folder) throws IOException {
        List<String[]> files = new ArrayList<String[]>();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String href = prefix + folder.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                byte[] bytes = Files.readAllBytes(path);
                files.add(new String[]{href, LocalServices.mimeType(href), String.valueOf(bytes.length), md5(bytes)});
            }
        }
        return files;
    }

    /** An HTML article when the folder has index.html, else index.xml with overlays.xml if present. */
    private static String manifestXml(List<String[]> files) {
        List<String> hrefs = files.stream().map(file -> file[0]).collect(Collectors.toList());
        boolean isHtml = hrefs.contains("index.html");
        StringBuilder xml = new StringBuilder("<manifest version=\"3.0.0\" targetViewer=\"33.0.0\">");
        xml.append(isHtml ? "<index type=\"text/html\" href=\"index.html\"/>"
                : "<index type=\"application/xml\" href=\"index.xml\"/>");
        if (!isHtml && hrefs.contains("overlays.xml")) {
            xml.append("<overlays href=\"overlays.xml\"/>");
        }
        xml.append("<resources>");
        for (String[] file : files) {
            xml.append(String.format("<resource href=\"%s\" type=\"%s\" length=\"%s\" md5=\"%s\"/>",
                    file[0].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"), file[1], file[2], file[3]));
        }
        return xml.append("</resources></manifest>").toString();
    }

    private static String manifestJson(List<String[]> files) {
        ObjectNode doc = JSON.createObjectNode().put("version", "3.0.0").put("targetViewer", "33.0.0");
        ArrayNode resources = doc.putObject("_links").putArray("resources");
        for (String[] file : files) {
            ObjectNode resource = resources.addObject().put("href", file[0]).put("type", file[1])
                    .put("length", Integer.parseInt(file[2]));
            if (file[3] != null) {
                resource.put("md5", file[3]);
            }
        }
        return doc.toString();
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private File file(String type, String name) {
        return new File(_folder, type + "/" + name + ".json");
    }

    ObjectNode read(String type, String name) throws IOException {
        return (ObjectNode) JSON.readTree(file(type, name));
    }

    /** The names of the documents of a type. */
    List<String> names(String type) {
        String[] files = new File(_folder, type).list((dir, fileName) -> fileName.endsWith(".json"));
        List<String> names = new ArrayList<String>();
        for (String fileName : files == null ? new String[0] : files) {
            names.add(fileName.substring(0, fileName.length() - 5));
        }
        names.sort(null);
        return names;
    }

    private static String version(JsonNode doc) {
        return doc.path("version").asText("1");
    }

    private static String entityId(String projectId, String type, String name) {
        return "urn:" + projectId + ":" + type + ":" + name;
    }

    /** As the app builds them: device segment for contents, embed=all for views. */
    private static String selfHref(String projectId, String type, String name, String version, String segment) {
        String href = "/publication/" + projectId + "/" + type + "/" + name + ";version=" + version;
        if ("view".equals(type) || "article".equals(type) || "banner".equals(type)) {
            href += "?deviceSegment=" + segment + ("view".equals(type) ? "&embed=all" : "");
        }
        return href;
    }

    /** A link to the current version of type/name, with its entityName and entityId. */
    private ObjectNode link(String projectId, String type, String name, String segment) throws IOException {
        if (!file(type, name).isFile()) {
            throw new IOException("The content folder has no " + type + "/" + name + ".json");
        }
        return JSON.createObjectNode().put("href", selfHref(projectId, type, name, version(read(type, name)), segment))
                .put("entityName", name).put("entityId", entityId(projectId, type, name));
    }

    private static ObjectNode links(ObjectNode doc) {
        return doc.has("_links") ? (ObjectNode) doc.get("_links") : doc.putObject("_links");
    }

    /** The vendor type of a document kind, e.g. "view" or "viewelements". */
    private static String mimeType(String kind) {
        String version = Arrays.asList("view", "viewelements", "article", "search").contains(kind) ? "2" : "1";
        return "application/vnd.adobe." + kind + "+json; version=" + version;
    }

    private static void sendEntity(HttpExchange exchange, ObjectNode doc) throws IOException {
        LocalServices.send(exchange, 200, mimeType(doc.get("entityType").asText().toLowerCase()), doc.toString());
    }

    private static void notFound(HttpExchange exchange, String what) throws IOException {
        LocalServices.send(exchange, 404, "text/plain", "Not found: " + what);
    }
}
