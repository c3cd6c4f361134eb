/*
 * Builds an ArticleDescriptor in three ordered steps. readArticleElement reads the size, layout
 * and pages and turns the pages into tiles. readOverlays, when there is an overlays stream, parses
 * each overlay element into model objects and converts slideshows and containers into multi-state
 * overlays, buttons and scrollable frames. placeOverlays then links top-level overlays and their
 * descendants to the tiles they overlap, so it must run after the other two. Nested overlays are
 * read by recursing through readOverlay, nested action groups through readActions; private
 * XML-side holders are converted before anything is returned. The reader holds no state.
 */
package com.quaroria.jones.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.AudioOverlay;
import com.quaroria.jones.articlemodel.BaseOverlayAction;
import com.quaroria.jones.articlemodel.BindableOverlay;
import com.quaroria.jones.articlemodel.ButtonOverlay;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.HorizontalJustification;
import com.quaroria.jones.articlemodel.HtmlAsset;
import com.quaroria.jones.articlemodel.HyperlinkOverlay;
import com.quaroria.jones.articlemodel.ImageOverlay;
import com.quaroria.jones.articlemodel.ImagePanOverlay;
import com.quaroria.jones.articlemodel.ImageSequenceOverlay;
import com.quaroria.jones.articlemodel.LayoutType;
import com.quaroria.jones.articlemodel.MatchOverlayBinding;
import com.quaroria.jones.articlemodel.MultiStateOverlay;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OpenLinkAction;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.OverlayAction;
import com.quaroria.jones.articlemodel.OverlayActionGroup;
import com.quaroria.jones.articlemodel.OverlayEvent;
import com.quaroria.jones.articlemodel.PauseOverlayAction;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.RasterAsset;
import com.quaroria.jones.articlemodel.ScalingBehavior;
import com.quaroria.jones.articlemodel.ScrollableFrameOverlay;
import com.quaroria.jones.articlemodel.SleepOverlayAction;
import com.quaroria.jones.articlemodel.StartOverlayAction;
import com.quaroria.jones.articlemodel.StopOverlayAction;
import com.quaroria.jones.articlemodel.VerticalJustification;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.articlemodel.WebviewOverlay;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.utils.Version;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a fixed-layout article: its article XML (the manifest's index) and its overlays XML.
 * <pre>
 * &lt;article version="3.0.0" width="1024" height="768" layout="vertical|horizontal" smoothScrolling="false"&gt;
 *   &lt;contentStack&gt;
 *     &lt;stackAsset&gt;                               (one a page, in order)
 *       &lt;content type="raster|pdf|html" source="page1.jpg" width="1024" height="768"/&gt;
 *       &lt;thumbnail source="page1_t.jpg" width="256" height="192"/&gt;     (optional)
 *       &lt;scrubber source="page1_s.jpg" width="64" height="48"/&gt;       (optional)
 *     &lt;/stackAsset&gt;
 *   &lt;/contentStack&gt;
 * &lt;/article&gt;
 *
 * &lt;overlays&gt;
 *   &lt;overlay type="image" id="i1" x="10" y="20" width="300" height="200" contentDescription=".."&gt; ... &lt;/overlay&gt;
 * &lt;/overlays&gt;
 * </pre>
 * Sources are manifest hrefs, relative to the article root; a PDF source may end in "#page".
 * Pages follow each other on the layout axis, scaled to the article width (vertical) or height
 * (horizontal). Top-level overlay bounds are in article pixels, and an overlay belongs to every page
 * it overlaps; child bounds are relative to the parent. Later overlays lie on top of earlier ones.
 * The overlay types and their attributes and elements are those read in {@link #readOverlay}.
 */
@Singleton
public class ArticleXmlReader {

    /**
     * Matches a trailing page suffix of digits: "doc.pdf#12" yields 12 with file part "doc.pdf",
     * while a suffix holding anything other than digits does not match and the source stays whole.
     */
    private static final Pattern PDF_PAGE = Pattern.compile("#([0-9]+)$");

    @Inject
    public ArticleXmlReader() {
    }

    /**
     * Both streams are closed afterwards.
     *
     * @param article     the article read, for the log
     * @param articleXml  the article XML
     * @param overlaysXml the overlays XML, or null when the article has none
     * @param root        the folder the article's files are in
     * @param strict      refuse overlay types this reader does not know instead of skipping them
     * @throws ArticleReaderException if a document could not be read
     */
    public ArticleDescriptor readArticleXml(Article article, InputStream articleXml, InputStream overlaysXml,
                                            File root, boolean strict) throws ArticleReaderException {
        // The article XML is read first so that the descriptor, its tiles and its overlay list
        // exist before overlays from the separate stream are appended.
        try {
            final ArticleDescriptor descriptor = readArticleElement(
                    XmlReading.openDocument(articleXml, "article"), root, strict, article);
            if (overlaysXml != null) {
                final XmlPullParser parser = XmlReading.openDocument(overlaysXml, "overlays");
                // Overlays from this stream go after any inline ones already in the list, so they
                // are drawn above them.
                readOverlays(parser, descriptor.overlays, root, strict, article);
            }
            // Placement waits until overlays from both sources are read, because it walks the
            // complete list.
            placeOverlays(descriptor, article);
            return descriptor;
        } catch (ArticleReaderException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article xml of %s", article);
            throw e;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article xml of %s", article);
            throw new ArticleReaderException(e);
        } finally {
            // Both streams are closed on every path, including after a failure.
            XmlReading.closeQuietly(articleXml);
            XmlReading.closeQuietly(overlaysXml);
        }
    }

    /**
     * Reads the attributes and the content stack of the element the parser stands on, and the
     * overlays of an &lt;overlays&gt; child (the legacy folio keeps them inline).
     */
    ArticleDescriptor readArticleElement(XmlPullParser parser, File root, boolean strict, Object article) throws Exception {
        // Used for the article document and for an article element that carries its overlays
        // inline. Attributes come first because they are only available on the start tag, then the
        // children; pages are required, and tiles are derived from them at the end.
        final ArticleDescriptor descriptor = new ArticleDescriptor();
        final String version = XmlReading.string(parser, "version");
        descriptor.formatVersion = version == null ? null : Version.fromString(version);
        // No default is passed, so width and height must both be present and positive.
        descriptor.dimensions = readSize(parser, null);
        // A missing layout means vertical stacking.
        descriptor.layoutPolicy = XmlReading.choice(parser, "layout", LayoutType.class, LayoutType.VERTICAL);
        descriptor.isSmoothscrolling = XmlReading.bool(parser, "smoothScrolling", false);
        descriptor.assets = new ArrayList<ContentStackAsset>();
        descriptor.overlays = new ArrayList<Overlay>();

        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if ("contentStack".equals(parser.getName())) {
                // The article size is passed as the default for pages, thumbnails and scrubbers
                // that lack their own width and height.
                readContentStack(parser, descriptor.assets, root, descriptor.dimensions);
            } else if ("overlays".equals(parser.getName())) {
                readOverlays(parser, descriptor.overlays, root, strict, article);
            } else {
                XmlReading.skip(parser);
            }
        }
        // Checked after all children, since contentStack may appear anywhere among them or not at
        // all.
        if (descriptor.assets.isEmpty()) {
            throw new ArticleReaderException("The article has no pages");
        }

        // Tiles are built only once the stack is complete, since each tile's offset depends on
        // every earlier page; pages is simply the tile count.
        descriptor.tiles = createTiles(descriptor);
        descriptor.pages = descriptor.tiles.size();
        return descriptor;
    }

    /**
     * Adds each top-level overlay to the tiles its bounds overlap, and those tiles to the overlay.
     */
    void placeOverlays(ArticleDescriptor descriptor, Object article) {
        // Uses Rect.intersects, which needs a real overlap: an overlay ending at y 768 where page
        // two begins lies only on page one. An overlay can land on several tiles.
        for (Overlay overlay : descriptor.overlays) {
            boolean placed = false;
            for (Tile tile : descriptor.tiles) {
                if (Rect.intersects(tile.bounds, overlay.bounds)) {
                    tile.overlays.add(overlay);
                    addTile(overlay, tile);
                    placed = true;
                }
            }
            // An overlay on no page stays in the overlay list but gets no tiles; it is only
            // logged.
            if (!placed) {
                DpsLog.w(DpsLogCategory.PARSING, "Overlay %s of %s lies on no page", overlay.id, article);
            }
        }
    }

    /**
     * Gives nested overlays the tiles of their ancestors, recursing through frames and states to
     * any depth, because only top-level overlays are tested against tile bounds.
     */
    private static void addTile(Overlay overlay, Tile tile) {
        overlay.tiles.add(tile);
        if (overlay instanceof ScrollableFrameOverlay) {
            for (Overlay child : ((ScrollableFrameOverlay) overlay).children) {
                addTile(child, tile);
            }
        } else if (overlay instanceof MultiStateOverlay) {
            for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                for (Overlay child : state.children) {
                    // A container child may sit in several states; this check keeps it from
                    // receiving the same tile once per state.
                    if (!child.tiles.contains(tile)) {
                        addTile(child, tile);
                    }
                }
            }
        }
    }

    /**
     * Scales each page to the article's cross axis and stacks it after the previous one. For a
     * vertical 1024x768 article, a 2048x1536 page gets height round(1536*1024/2048) = 768 and
     * bounds 0,0-1024,768, and the next page starts at y 768. Horizontal layouts do the same with
     * widths along x. readSize has already refused sizes that are not positive, so these divisions
     * never divide by zero.
     */
    private static List<Tile> createTiles(ArticleDescriptor descriptor) {
        final List<Tile> tiles = new ArrayList<Tile>();
        final boolean horizontal = descriptor.layoutPolicy == LayoutType.HORIZONTAL;
        final int articleWidth = descriptor.dimensions.width;
        final int articleHeight = descriptor.dimensions.height;
        int offset = 0;
        for (ContentStackAsset stackAsset : descriptor.assets) {
            final Dimension size = stackAsset.content.size;
            final Rect bounds;
            if (horizontal) {
                // The float cast keeps integer division from truncating the ratio before rounding:
                // a 1000x750 page in a 768-high article gets round(1000*1.024) = 1024.
                final int width = Math.round(size.width * (float) articleHeight / size.height);
                bounds = new Rect(offset, 0, offset + width, articleHeight);
                offset += width;
            } else {
                final int height = Math.round(size.height * (float) articleWidth / size.width);
                bounds = new Rect(0, offset, articleWidth, offset + height);
                offset += height;
            }
            // A tile's index is its position in the list; thumbnail and scrubber stay null for a
            // page that has none.
            tiles.add(new Tile(tiles.size(), stackAsset.content.asset, size, bounds,
                    stackAsset.thumbnail == null ? null : stackAsset.thumbnail.asset,
                    stackAsset.scrubber == null ? null : stackAsset.scrubber.asset));
        }
        return tiles;
    }

    /**
     * Each stackAsset yields one page, in document order. Other elements are skipped, and a
     * stackAsset without content fails the read.
     */
    private static void readContentStack(XmlPullParser parser, List<ContentStackAsset> stack, File root, Dimension pageSize) throws Exception {
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if (!"stackAsset".equals(parser.getName())) {
                XmlReading.skip(parser);
                continue;
            }
            final ContentStackAsset stackAsset = new ContentStackAsset();
            final int stackDepth = parser.getDepth();
            while (XmlReading.nextChild(parser, stackDepth)) {
                final String name = parser.getName();
                if ("content".equals(name)) {
                    // All three renditions default to the article size and, unlike overlay assets,
                    // may be html; a repeated element replaces the earlier one.
                    stackAsset.content = readRendition(parser, root, pageSize, true);
                } else if ("thumbnail".equals(name)) {
                    stackAsset.thumbnail = readRendition(parser, root, pageSize, true);
                } else if ("scrubber".equals(name)) {
                    stackAsset.scrubber = readRendition(parser, root, pageSize, true);
                } else {
                    XmlReading.skip(parser);
                }
            }
            if (stackAsset.content == null) {
                throw new ArticleReaderException("A <stackAsset> has no <content> (line " + parser.getLineNumber() + ")");
            }
            stack.add(stackAsset);
        }
    }

    /**
     * Reads an asset element: type (raster by default), source, and width and height (by default
     * those given).
     */
    private static AssetRendition readRendition(XmlPullParser parser, File root, Dimension defaultSize, boolean allowHtml) throws Exception {
        // Shared by pages and overlay assets. The rendition keeps the type, source and size that
        // were read alongside the asset built from them.
        final String typeName = XmlReading.string(parser, "type");
        final AssetType type;
        try {
            // An unknown type name becomes an invalid-attribute error instead of an unchecked
            // exception.
            type = typeName == null ? AssetType.RASTER : AssetType.fromString(typeName);
        } catch (IllegalArgumentException e) {
            throw XmlReading.invalid(parser, "type", typeName);
        }
        // Overlay callers pass allowHtml false, so only content-stack pages may be html.
        if (type == AssetType.HTML && !allowHtml) {
            throw XmlReading.invalid(parser, "type", typeName);
        }
        final String source = XmlReading.requiredString(parser, "source");
        final Dimension size = readSize(parser, defaultSize);
        // Only attributes carry the rendition; any content of the element is skipped so that the
        // caller's loop can go on.
        XmlReading.skip(parser);
        return new AssetRendition(type, source, size, createAsset(type, source, size, root));
    }

    /**
     * Overlay images, which are raster or pdf; the default size callers pass is the overlay's own
     * size.
     */
    private static Asset readOverlayAsset(XmlPullParser parser, File root, Dimension defaultSize) throws Exception {
        return readRendition(parser, root, defaultSize, false).asset;
    }

    /**
     * Resolves sources under root. For pdf the #page suffix is cut from the file path but kept in
     * the asset's source: "doc.pdf#3" gives file root/doc.pdf and page 3, and "doc.pdf" gives page
     * 0.
     */
    static Asset createAsset(AssetType type, String source, Dimension size, File root) {
        switch (type) {
            case PDF:
                final Matcher page = PDF_PAGE.matcher(source);
                if (page.find()) {
                    return new PdfAsset(fileUri(root, source.substring(0, page.start())), source, size, Integer.parseInt(page.group(1)));
                }
                return new PdfAsset(fileUri(root, source), source, size, 0);
            case HTML:
                return new HtmlAsset(fileUri(root, source), source, size);
            // Every type other than pdf and html, raster included, becomes a raster asset.
            default:
                return new RasterAsset(fileUri(root, source), source, size);
        }
    }

    /**
     * Joins the href to the article folder and returns a file uri for the result.
     */
    private static Uri fileUri(File root, String href) {
        return Uri.fromFile(new File(root, href));
    }

    /**
     * A source with a scheme (a streamed URL) is kept as it is; any other is an article file.
     */
    private static Uri mediaUri(File root, String source) {
        // A source whose scheme is http is kept as given, while "media/v.mp4" has no scheme and
        // becomes the file root/media/v.mp4.
        final Uri uri = Uri.parse(source);
        return uri.getScheme() != null ? uri : fileUri(root, source);
    }

    /**
     * With no default both attributes are required. With a default, each missing side falls back
     * on its own, so width="500" alone on a 1024x768 page gives 500x768. Sizes that are not
     * positive are refused either way, which the divisions in createTiles rely on.
     */
    private static Dimension readSize(XmlPullParser parser, Dimension defaultSize) throws ArticleReaderException {
        final int width = defaultSize == null
                ? XmlReading.requiredInteger(parser, "width") : XmlReading.integer(parser, "width", defaultSize.width);
        final int height = defaultSize == null
                ? XmlReading.requiredInteger(parser, "height") : XmlReading.integer(parser, "height", defaultSize.height);
        if (width <= 0 || height <= 0) {
            throw XmlReading.invalid(parser, "size", width + "x" + height);
        }
        return new Dimension(width, height);
    }

    /**
     * Turns x, y, width and height into a Rect: x 10, y 20 and 300x200 give left 10, top 20, right
     * 310, bottom 220. Only the size has to be positive; x and y may be any integer.
     */
    private static Rect readBounds(XmlPullParser parser) throws ArticleReaderException {
        final int x = XmlReading.requiredInteger(parser, "x");
        final int y = XmlReading.requiredInteger(parser, "y");
        final Dimension size = readSize(parser, null);
        return new Rect(x, y, x + size.width, y + size.height);
    }

    /**
     * Turns the slideshow's decimal seconds into the model's milliseconds, rounding: 1.5 gives
     * 1500 and 0.0004 gives 0.
     */
    private static int milliseconds(float seconds) {
        return Math.round(seconds * 1000);
    }

    /**
     * Appends each overlay child in document order, which is also drawing order, and skips other
     * elements. Containers call readOverlay directly for their own children.
     */
    private void readOverlays(XmlPullParser parser, List<Overlay> overlays, File root, boolean strict, Object article) throws Exception {
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if ("overlay".equals(parser.getName())) {
                readOverlay(parser, overlays, root, strict, article);
            } else {
                XmlReading.skip(parser);
            }
        }
    }

    /**
     * Reads one &lt;overlay type=".." id=".." x=".." y=".." width=".." height=".."&gt; into the
     * list. The types (from {@link OverlayType}) and what each reads (times in milliseconds unless
     * said otherwise; assets are elements with type="raster|pdf", source, width, height):
     * <ul>
     * <li>image: &lt;asset&gt;, optional &lt;thumbnail&gt;; scaling (isomorphic|anisomorphic|none),
     * hAlign (left|center|right), vAlign (top|center|bottom), backgroundColor, pdfBackgroundColor.</li>
     * <li>hyperlink: url, confirm, openInApp, upState and downState (image sources).</li>
     * <li>button: &lt;normal&gt;, &lt;down&gt;, &lt;selected&gt; assets; bindings.</li>
     * <li>imagepan: &lt;asset&gt;; viewportX, viewportY, viewportWidth, viewportHeight (asset pixels),
     * anchorX, anchorY (fractions).</li>
     * <li>360 (image sequence): &lt;asset&gt; a frame; autoStart, autoStartDelay, fps, loopCount, swipe.</li>
     * <li>video: source (file or URL), autoStart, autoStartDelay, playInContext, allowPause,
     * showControls, hideWhenFinished; bindings.</li>
     * <li>audio: source, autoStart, autoStartDelay, &lt;play&gt; and &lt;pause&gt; assets; bindings.</li>
     * <li>webview: source (file or URL), autoStart (true), autoStartDelay, scaleToFit, transparent, interactive.</li>
     * <li>slideshow: &lt;asset id=".."&gt; a state, optional &lt;display x y width height&gt; where they show,
     * &lt;button target="stateId" normal="src" selected="src" stop="true" x y width height&gt;; crossFade,
     * crossFadeDelay (s), defaultSelected, autoStart, autoStartDelay (s), autoTransitionDuration (s),
     * loopCount (-1 forever), reverse, tap, swipe, swipeStop, stopAtLast. Becomes a multi-state overlay
     * followed by its buttons.</li>
     * <li>container, scrollable frame: child &lt;overlay&gt;s; without &lt;state id="s1" overlays="id id"&gt;
     * a scrollable frame (layoutPolicy none|snap, scrollIndicators), with states a multi-state overlay
     * (defaultState, hiddenUntilTriggered, circular, stateTransitionDuration, and
     * &lt;event type="click" source="id" state="s2"/&gt;); bindings.</li>
     * </ul>
     * Bindings: &lt;onEvent type="click" target=".."&gt; with one action (several run in sequence):
     * &lt;start|stop|pause target=".."/&gt;, &lt;openLink url confirm openInApp/&gt;,
     * &lt;sleep time loopCount/&gt;, &lt;sequence|parallel loopCount&gt;actions&lt;/..&gt;; and
     * &lt;match target attribute value set="selected"/&gt;.
     */
    private void readOverlay(XmlPullParser parser, List<Overlay> overlays, File root, boolean strict, Object article) throws Exception {
        // Reads the attributes every type shares, then hands off to a reader for each type; most
        // branches return a new overlay, which gets the shared bounds and description at the end.
        final String typeName = XmlReading.requiredString(parser, "type");
        final String id = XmlReading.requiredString(parser, "id");
        // The type is resolved leniently, so an unknown one is only rejected or skipped after the
        // common attributes below have been read.
        OverlayType type = null;
        try {
            type = OverlayType.fromString(typeName);
        } catch (IllegalArgumentException e) {
            // handled below with the unsupported types
        }
        // Bounds are required for every type, even one that is skipped afterwards.
        final Rect bounds = readBounds(parser);
        // This size is the default for overlay assets that give no width and height of their own.
        final Dimension size = new Dimension(bounds.width(), bounds.height());
        final String description = XmlReading.string(parser, "contentDescription");

        final Overlay overlay;
        if (type == OverlayType.IMAGE) {
            overlay = readImage(parser, id, root, size);
        } else if (type == OverlayType.HYPERLINK) {
            overlay = readHyperlink(parser, id, root);
        } else if (type == OverlayType.BUTTON) {
            overlay = readButton(parser, id, root, size);
        } else if (type == OverlayType.IMAGE_PAN) {
            overlay = readImagePan(parser, id, root, size);
        } else if (type == OverlayType.IMAGE_SEQUENCE) {
            overlay = readImageSequence(parser, id, root, size);
        } else if (type == OverlayType.VIDEO) {
            overlay = readVideo(parser, id, root);
        } else if (type == OverlayType.AUDIO) {
            overlay = readAudio(parser, id, root, size);
        } else if (type == OverlayType.WEBVIEW) {
            overlay = readWebview(parser, id, root);
        } else if (type == OverlayType.SLIDESHOW) {
            // A slideshow adds its multi-state overlay and its buttons to the list itself, and has
            // its bounds already, so the shared tail below is bypassed.
            final SlideshowOverlay slideshow = readSlideshow(parser, id, bounds, root);
            slideshow.contentDescriptionForAutomation = description;
            convertSlideshow(slideshow, overlays, root);
            return;
        } else if (type == OverlayType.CONTAINER || type == OverlayType.SCROLLABLE_FRAME) {
            // Container children are read recursively first; the result is then converted into a
            // frame or a multi-state overlay.
            overlay = convertContainer(readContainer(parser, id, bounds, root, strict, article), article);
        } else if (strict) {
            throw XmlReading.invalid(parser, "type", typeName);
        } else {
            DpsLog.w(DpsLogCategory.PARSING, "Skipping overlay %s of %s: type %s is not supported", id, article, typeName);
            XmlReading.skip(parser);
            return;
        }
        // Every converted overlay gets the bounds read above and is appended after any children it
        // read into its own lists.
        overlay.bounds = bounds;
        overlay.contentDescriptionForAutomation = description;
        overlays.add(overlay);
    }

    private static ImageOverlay readImage(XmlPullParser parser, String id, File root, Dimension size) throws Exception {
        final ImageOverlay overlay = new ImageOverlay(id);
        // All attributes are read before the child loop because they are only available while the
        // parser stands on the start tag; each falls back to the field's default.
        overlay.scalingBehavior = XmlReading.choice(parser, "scaling", ScalingBehavior.class, overlay.scalingBehavior);
        overlay.horizontalJustification = XmlReading.choice(parser, "hAlign", HorizontalJustification.class, overlay.horizontalJustification);
        overlay.verticalJustification = XmlReading.choice(parser, "vAlign", VerticalJustification.class, overlay.verticalJustification);
        overlay.backgroundColor = XmlReading.color(parser, "backgroundColor", overlay.backgroundColor);
        overlay.pdfBackgroundColor = XmlReading.color(parser, "pdfBackgroundColor", overlay.pdfBackgroundColor);
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if ("asset".equals(parser.getName())) {
                // A repeated asset element replaces the earlier one.
                overlay.asset = readOverlayAsset(parser, root, size);
            } else if ("thumbnail".equals(parser.getName())) {
                overlay.thumbnail = readOverlayAsset(parser, root, size);
            } else {
                XmlReading.skip(parser);
            }
        }
        // Only the main asset is required; the thumbnail is optional.
        requireAsset(parser, id, overlay.asset != null);
        return overlay;
    }

    private static HyperlinkOverlay readHyperlink(XmlPullParser parser, String id, File root) throws Exception {
        final HyperlinkOverlay overlay = new HyperlinkOverlay(id);
        // url is required. The state images are resolved to file uris only when they are given,
        // and any content of the element is skipped.
        overlay.uri = Uri.parse(XmlReading.requiredString(parser, "url"));
        overlay.requestNavigationConfirmation = XmlReading.bool(parser, "confirm", overlay.requestNavigationConfirmation);
        overlay.openInApplication = XmlReading.bool(parser, "openInApp", overlay.openInApplication);
        overlay.upStateAssetSource = XmlReading.string(parser, "upState");
        if (overlay.upStateAssetSource != null) {
            overlay.upStateAssetUri = fileUri(root, overlay.upStateAssetSource);
        }
        overlay.downStateAssetSource = XmlReading.string(parser, "downState");
        if (overlay.downStateAssetSource != null) {
            overlay.downStateAssetUri = fileUri(root, overlay.downStateAssetSource);
        }
        XmlReading.skip(parser);
        return overlay;
    }

    /**
     * No asset is required, so a button may have none of the three images.
     */
    private static ButtonOverlay readButton(XmlPullParser parser, String id, File root, Dimension size) throws Exception {
        final ButtonOverlay overlay = new ButtonOverlay(id);
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            final String name = parser.getName();
            if ("normal".equals(name)) {
                overlay.normalAsset = readOverlayAsset(parser, root, size);
            } else if ("down".equals(name)) {
                overlay.downAsset = readOverlayAsset(parser, root, size);
            } else if ("selected".equals(name)) {
                overlay.selectedAsset = readOverlayAsset(parser, root, size);
            } else if (!readBinding(parser, overlay)) {
                XmlReading.skip(parser);
            }
        }
        return overlay;
    }

    private static ImagePanOverlay readImagePan(XmlPullParser parser, String id, File root, Dimension size) throws Exception {
        final ImagePanOverlay overlay = new ImagePanOverlay(id);
        // The viewport exists only when viewportWidth is present. viewportHeight is then required
        // too and x and y default to 0, so viewportWidth="400" with viewportHeight="300" gives
        // 0,0-400,300. Otherwise initialViewport stays null and the whole asset is shown.
        if (XmlReading.string(parser, "viewportWidth") != null) {
            final int x = XmlReading.integer(parser, "viewportX", 0);
            final int y = XmlReading.integer(parser, "viewportY", 0);
            overlay.initialViewport = new Rect(x, y, x + XmlReading.requiredInteger(parser, "viewportWidth"),
                    y + XmlReading.requiredInteger(parser, "viewportHeight"));
        }
        // Anchor fractions default to the top-left corner, 0,0.
        overlay.anchorPoint.set(XmlReading.decimal(parser, "anchorX", 0f), XmlReading.decimal(parser, "anchorY", 0f));
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if ("asset".equals(parser.getName())) {
                overlay.asset = readOverlayAsset(parser, root, size);
            } else {
                XmlReading.skip(parser);
            }
        }
        requireAsset(parser, id, overlay.asset != null);
        return overlay;
    }

    private static ImageSequenceOverlay readImageSequence(XmlPullParser parser, String id, File root, Dimension size) throws Exception {
        final ImageSequenceOverlay overlay = new ImageSequenceOverlay(id);
        overlay.autoStart = XmlReading.bool(parser, "autoStart", overlay.autoStart);
        // The delay here is read as whole milliseconds, unlike a slideshow's delay, which is read
        // in seconds.
        overlay.autoStartDelay = XmlReading.integer(parser, "autoStartDelay", overlay.autoStartDelay);
        overlay.framesPerSecond = XmlReading.integer(parser, "fps", overlay.framesPerSecond);
        overlay.loopCount = XmlReading.integer(parser, "loopCount", overlay.loopCount);
        overlay.swipeEnabled = XmlReading.bool(parser, "swipe", overlay.swipeEnabled);
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if ("asset".equals(parser.getName())) {
                // Frames are collected in document order, and each may have its own size or take
                // the overlay's.
                overlay.assets.add(readOverlayAsset(parser, root, size));
            } else {
                XmlReading.skip(parser);
            }
        }
        requireAsset(parser, id, !overlay.assets.isEmpty());
        return overlay;
    }

    /**
     * Takes no assets; its children are read only as bindings, and anything else is skipped.
     */
    private static VideoOverlay readVideo(XmlPullParser parser, String id, File root) throws Exception {
        final VideoOverlay overlay = new VideoOverlay(id);
        overlay.source = XmlReading.requiredString(parser, "source");
        // A source with a scheme is streamed as it is; any other is resolved to an article file.
        overlay.uri = mediaUri(root, overlay.source);
        overlay.autoStart = XmlReading.bool(parser, "autoStart", overlay.autoStart);
        overlay.autoStartDelay = XmlReading.integer(parser, "autoStartDelay", overlay.autoStartDelay);
        overlay.playInContext = XmlReading.bool(parser, "playInContext", overlay.playInContext);
        overlay.allowPause = XmlReading.bool(parser, "allowPause", overlay.allowPause);
        overlay.showControlsByDefault = XmlReading.bool(parser, "showControls", overlay.showControlsByDefault);
        overlay.hideWhenFinishedPlaying = XmlReading.bool(parser, "hideWhenFinished", overlay.hideWhenFinishedPlaying);
        readBindings(parser, overlay);
        return overlay;
    }

    /**
     * Play and pause elements may repeat, each adding one image; unlike image overlays, no asset
     * is required.
     */
    private static AudioOverlay readAudio(XmlPullParser parser, String id, File root, Dimension size) throws Exception {
        final AudioOverlay overlay = new AudioOverlay(id);
        overlay.source = XmlReading.requiredString(parser, "source");
        overlay.uri = mediaUri(root, overlay.source);
        overlay.autoStart = XmlReading.bool(parser, "autoStart", overlay.autoStart);
        overlay.autoStartDelay = XmlReading.integer(parser, "autoStartDelay", overlay.autoStartDelay);
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if ("play".equals(parser.getName())) {
                overlay.playAssets.add(readOverlayAsset(parser, root, size));
            } else if ("pause".equals(parser.getName())) {
                overlay.pauseAssets.add(readOverlayAsset(parser, root, size));
            } else if (!readBinding(parser, overlay)) {
                XmlReading.skip(parser);
            }
        }
        return overlay;
    }

    private static WebviewOverlay readWebview(XmlPullParser parser, String id, File root) throws Exception {
        final WebviewOverlay overlay = new WebviewOverlay(id);
        // Follows the same source rules as video. Any children are skipped, so a webview takes no
        // bindings.
        overlay.uri = mediaUri(root, XmlReading.requiredString(parser, "source"));
        overlay.autoStart = XmlReading.bool(parser, "autoStart", overlay.autoStart);
        overlay.autoStartDelay = XmlReading.integer(parser, "autoStartDelay", overlay.autoStartDelay);
        overlay.scaleContentToFit = XmlReading.bool(parser, "scaleToFit", overlay.scaleContentToFit);
        overlay.useTransparentBackground = XmlReading.bool(parser, "transparent", overlay.useTransparentBackground);
        overlay.userInteractionEnabled = XmlReading.bool(parser, "interactive", overlay.userInteractionEnabled);
        XmlReading.skip(parser);
        return overlay;
    }

    /**
     * Fills the private SlideshowOverlay from its attributes and then from its asset, display and
     * button children; convertSlideshow later maps it onto the model. Times are read as decimal
     * seconds here.
     */
    private static SlideshowOverlay readSlideshow(XmlPullParser parser, String id, Rect bounds, File root) throws Exception {
        final SlideshowOverlay slideshow = new SlideshowOverlay(id);
        slideshow.bounds = bounds;
        slideshow.crossFadeImages = XmlReading.bool(parser, "crossFade", slideshow.crossFadeImages);
        slideshow.crossFadeImageDelay = XmlReading.decimal(parser, "crossFadeDelay", slideshow.crossFadeImageDelay);
        slideshow.defaultSelected = XmlReading.bool(parser, "defaultSelected", slideshow.defaultSelected);
        slideshow.autoStart = XmlReading.bool(parser, "autoStart", slideshow.autoStart);
        slideshow.autoStartDelay = XmlReading.decimal(parser, "autoStartDelay", slideshow.autoStartDelay);
        slideshow.autoTransitionDuration = XmlReading.decimal(parser, "autoTransitionDuration", slideshow.autoTransitionDuration);
        slideshow.loopCount = XmlReading.integer(parser, "loopCount", slideshow.loopCount);
        slideshow.reverseImageOrder = XmlReading.bool(parser, "reverse", slideshow.reverseImageOrder);
        slideshow.tapEnabled = XmlReading.bool(parser, "tap", slideshow.tapEnabled);
        slideshow.swipeEnabled = XmlReading.bool(parser, "swipe", slideshow.swipeEnabled);
        slideshow.swipeStop = XmlReading.bool(parser, "swipeStop", slideshow.swipeStop);
        slideshow.autoPlayStopAtLast = XmlReading.bool(parser, "stopAtLast", slideshow.autoPlayStopAtLast);
        // The insertion order of this map becomes the order of the states.
        slideshow.assets = new LinkedHashMap<String, Asset>();
        slideshow.layout = new SlideshowOverlay.Layout();
        slideshow.layout.buttons = new ArrayList<SlideshowOverlay.Button>();

        // The slideshow's own size is the default for its state images.
        final Dimension size = new Dimension(bounds.width(), bounds.height());
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            final String name = parser.getName();
            if ("asset".equals(name)) {
                final OverlayAsset asset = new OverlayAsset();
                asset.id = XmlReading.string(parser, "id");
                // Unnamed assets get a positional id: an unnamed asset after two others becomes
                // state3.
                if (asset.id == null) {
                    asset.id = "state" + (slideshow.assets.size() + 1);
                }
                final AssetRendition rendition = readRendition(parser, root, size, false);
                asset.type = rendition.type;
                asset.source = rendition.source;
                asset.size = rendition.size;
                // A repeated id replaces the earlier image but keeps its place in the order.
                slideshow.assets.put(asset.id, createAsset(asset.type, asset.source, asset.size, root));
            } else if ("display".equals(name)) {
                // Display bounds are relative to the slideshow; without them the images fill it.
                slideshow.layout.displayBounds = readBounds(parser);
                XmlReading.skip(parser);
            } else if ("button".equals(name)) {
                final SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                button.targetId = XmlReading.requiredString(parser, "target");
                button.defaultId = XmlReading.string(parser, "normal");
                button.selectedId = XmlReading.string(parser, "selected");
                // A button stops the stepping when clicked unless stop="false" is given.
                button.stopEnabled = XmlReading.bool(parser, "stop", true);
                button.bounds = readBounds(parser);
                slideshow.layout.buttons.add(button);
                XmlReading.skip(parser);
            } else {
                XmlReading.skip(parser);
            }
        }
        // At least one state image is required.
        requireAsset(parser, id, !slideshow.assets.isEmpty());
        return slideshow;
    }

    /**
     * A slideshow becomes a multi-state overlay with one image a state, followed by its buttons;
     * a button shows its selected image while its state is shown and shows that state on a click.
     */
    private static void convertSlideshow(SlideshowOverlay slideshow, List<Overlay> overlays, File root) throws ArticleReaderException {
        // Maps the slideshow's settings onto a multi-state overlay and builds one button overlay
        // for each button element. Buttons are linked to the slideshow in both directions: a match
        // binding marks a button selected, and an event on the slideshow shows the button's state.
        final MultiStateOverlay overlay = new MultiStateOverlay(slideshow.id);
        overlay.bounds = slideshow.bounds;
        overlay.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
        // With cross-fading off the switch is instant, whatever delay was given.
        overlay.stateTransitionDuration = slideshow.crossFadeImages ? milliseconds(slideshow.crossFadeImageDelay) : 0;
        // A slideshow that is not selected by default is hidden until an event or action shows a
        // state.
        overlay.hiddenUntilTriggered = !slideshow.defaultSelected;
        overlay.autoStart = slideshow.autoStart;
        overlay.autoStartDelay = milliseconds(slideshow.autoStartDelay);
        overlay.autoTransitionDuration = milliseconds(slideshow.autoTransitionDuration);
        overlay.loopCount = slideshow.loopCount;
        overlay.autoPlayStopAtLast = slideshow.autoPlayStopAtLast;
        overlay.tapEnabled = slideshow.tapEnabled;
        overlay.swipeEnabled = slideshow.swipeEnabled;
        overlay.swipeStop = slideshow.swipeStop;

        // The display rect is in slideshow coordinates, as children's bounds are relative to their
        // parent; by default it covers the whole slideshow from 0,0.
        final Rect display = slideshow.layout.displayBounds != null
                ? slideshow.layout.displayBounds
                : new Rect(0, 0, slideshow.bounds.width(), slideshow.bounds.height());
        final List<Map.Entry<String, Asset>> entries = new ArrayList<Map.Entry<String, Asset>>(slideshow.assets.entrySet());
        // Reversing only changes the order of the states; each id stays paired with its image.
        if (slideshow.reverseImageOrder) {
            Collections.reverse(entries);
        }
        for (Map.Entry<String, Asset> entry : entries) {
            final MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), overlay);
            // Image ids join the slideshow and state ids, for example s1/state2.
            final ImageOverlay image = new ImageOverlay(slideshow.id + "/" + entry.getKey());
            // Each image gets its own copy of the display rect, so a change to one image's bounds
            // does not move the others.
            image.bounds = new Rect(display);
            image.asset = entry.getValue();
            state.children.add(image);
            overlay.states.put(state.id, state);
        }
        // The multi-state overlay is added before its buttons, so the buttons are drawn above it.
        overlays.add(overlay);

        for (int i = 0; i < slideshow.layout.buttons.size(); i++) {
            final SlideshowOverlay.Button button = slideshow.layout.buttons.get(i);
            // Targets are checked only now, when all states exist, since button elements may come
            // before asset elements.
            if (!overlay.states.containsKey(button.targetId)) {
                throw new ArticleReaderException("A button of slideshow " + slideshow.id + " targets the unknown state " + button.targetId);
            }
            // Buttons are numbered from 1 in document order: s1/button1, s1/button2.
            final ButtonOverlay buttonOverlay = new ButtonOverlay(slideshow.id + "/button" + (i + 1));
            buttonOverlay.bounds = new Rect(button.bounds);
            // Button bounds are read relative to the slideshow, but the buttons become its
            // siblings in the same list, so they are shifted by its left and top: a button at
            // 10,10 in a slideshow at 100,200 lands at 110,210.
            buttonOverlay.bounds.offset(slideshow.bounds.left, slideshow.bounds.top);
            final Dimension size = new Dimension(button.bounds.width(), button.bounds.height());
            // The normal and selected attributes are image hrefs, always treated as raster and
            // sized to the button.
            if (button.defaultId != null) {
                buttonOverlay.normalAsset = createAsset(AssetType.RASTER, button.defaultId, size, root);
            }
            if (button.selectedId != null) {
                buttonOverlay.selectedAsset = createAsset(AssetType.RASTER, button.selectedId, size, root);
                // The selected image also serves as the pressed image.
                buttonOverlay.downAsset = buttonOverlay.selectedAsset;
            }
            // This binding marks the button selected while the slideshow shows the button's target
            // state.
            final MatchOverlayBinding match = new MatchOverlayBinding();
            match.target = slideshow.id;
            match.attributeToMatch = "state";
            match.valueToMatch = button.targetId;
            match.attributeToSet = "selected";
            buttonOverlay.bindings.add(match);
            if (button.stopEnabled) {
                final OnEventOverlayBinding pause = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                final PauseOverlayAction action = new PauseOverlayAction();
                action.target = slideshow.id;
                pause.action = action;
                buttonOverlay.bindings.add(pause);
            }
            // The click-to-state link sits on the multi-state overlay as an event whose source is
            // the id generated above, so both ids must stay the same.
            overlay.events.add(new OverlayEvent(OnEventOverlayBinding.Type.CLICK, buttonOverlay.id, button.targetId));
            overlays.add(buttonOverlay);
        }
    }

    /**
     * Reads the attributes for both possible results, then the children: nested overlays
     * (recursively), state member lists, events and bindings. convertContainer then decides
     * whether it becomes a frame or a multi-state overlay.
     */
    private ContainerOverlay readContainer(XmlPullParser parser, String id, Rect bounds, File root, boolean strict, Object article) throws Exception {
        final ContainerOverlay container = new ContainerOverlay(id);
        container.bounds = bounds;
        final String policy = XmlReading.string(parser, "layoutPolicy");
        if (policy != null) {
            try {
                // An unknown layoutPolicy fails the read; a missing one keeps the container's
                // default.
                container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(policy);
            } catch (IllegalArgumentException e) {
                throw XmlReading.invalid(parser, "layoutPolicy", policy);
            }
        }
        container.showScrollIndicators = XmlReading.bool(parser, "scrollIndicators", container.showScrollIndicators);
        container.hiddenUntilTriggered = XmlReading.bool(parser, "hiddenUntilTriggered", container.hiddenUntilTriggered);
        container.circularViewEnabled = XmlReading.bool(parser, "circular", container.circularViewEnabled);
        container.stateTransitionDuration = XmlReading.integer(parser, "stateTransitionDuration", container.stateTransitionDuration);
        container.defaultState = XmlReading.string(parser, "defaultState");

        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            final String name = parser.getName();
            if ("overlay".equals(name)) {
                // Nested overlays are read by the same rules, strict mode included, so containers
                // can nest to any depth.
                readOverlay(parser, container.children, root, strict, article);
            } else if ("state".equals(name)) {
                final String stateId = XmlReading.requiredString(parser, "id");
                final String members = XmlReading.string(parser, "overlays");
                final Set<String> ids = new LinkedHashSet<String>();
                if (members != null) {
                    // Ids are separated by whitespace; the LinkedHashSet keeps their order and
                    // drops repeats, so "a b a" gives a, b.
                    Collections.addAll(ids, members.trim().split("\\s+"));
                }
                // A repeated state id replaces the earlier member list but keeps its place in the
                // order.
                container.overlayStates.put(stateId, ids);
                XmlReading.skip(parser);
            } else if ("event".equals(name)) {
                // The event's source may be absent; its type and state are required.
                container.overlayEvents.add(new OverlayEvent(
                        requiredEventType(parser),
                        XmlReading.string(parser, "source"),
                        XmlReading.requiredString(parser, "state")));
                XmlReading.skip(parser);
            } else if (!readBinding(parser, container)) {
                XmlReading.skip(parser);
            }
        }
        return container;
    }

    /**
     * A container without states becomes a scrollable frame, one with states a multi-state overlay.
     */
    private static Overlay convertContainer(ContainerOverlay container, Object article) throws ArticleReaderException {
        final BindableOverlay result;
        // The presence of any state element decides which type the container becomes.
        if (container.overlayStates.isEmpty()) {
            final ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
            frame.children.addAll(container.children);
            frame.snapToPages = container.layoutPolicy == ContainerOverlay.LayoutPolicy.SNAP;
            frame.showScrollIndicators = container.showScrollIndicators;
            // Content size starts at the frame size and widens to the farthest child edge: a
            // 300x200 frame with a child reaching right 900 and bottom 150 scrolls over 900x200.
            int width = container.bounds.width();
            int height = container.bounds.height();
            for (Overlay child : container.children) {
                width = Math.max(width, child.bounds.right);
                height = Math.max(height, child.bounds.bottom);
            }
            frame.contentSize = new Dimension(width, height);
            result = frame;
        } else {
            final MultiStateOverlay overlay = new MultiStateOverlay(container.id);
            final Set<String> placed = new LinkedHashSet<String>();
            // States keep document order. Each member is looked up by id among the container's
            // direct children, and an unknown id fails the read.
            for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
                final MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), overlay);
                for (String childId : entry.getValue()) {
                    final Overlay child = findChild(container, childId);
                    if (child == null) {
                        throw new ArticleReaderException("State " + entry.getKey() + " of " + container.id + " names the unknown overlay " + childId);
                    }
                    state.children.add(child);
                    // placed collects the ids used by any state, so a child reused in two states
                    // counts once.
                    placed.add(childId);
                }
                overlay.states.put(state.id, state);
            }
            // Children named in no state do not enter the multi-state overlay; they are only
            // logged.
            for (Overlay child : container.children) {
                if (!placed.contains(child.id)) {
                    DpsLog.w(DpsLogCategory.PARSING, "Overlay %s of %s is in no state of %s", child.id, article, container.id);
                }
            }
            // A default state must name one of the states that were read.
            if (container.defaultState != null && !overlay.states.containsKey(container.defaultState)) {
                throw new ArticleReaderException("The default state " + container.defaultState + " of " + container.id + " is not one of its states");
            }
            overlay.defaultState = container.defaultState;
            overlay.hiddenUntilTriggered = container.hiddenUntilTriggered;
            overlay.circularViewEnabled = container.circularViewEnabled;
            overlay.stateTransitionDuration = container.stateTransitionDuration;
            // A container with states switches only through events and actions, never through taps
            // or swipes.
            overlay.tapEnabled = false;
            overlay.swipeEnabled = false;
            overlay.events.addAll(container.overlayEvents);
            result = overlay;
        }
        // Bindings carry over unchanged to either result.
        result.bindings.addAll(container.bindings);
        return result;
    }

    /**
     * Searches only direct children, in order; when ids repeat, the first match wins.
     */
    private static Overlay findChild(ContainerOverlay container, String id) {
        for (Overlay child : container.children) {
            if (child.id.equals(id)) {
                return child;
            }
        }
        return null;
    }

    private static void requireAsset(XmlPullParser parser, String id, boolean present) throws ArticleReaderException {
        if (!present) {
            // The line number is where the parser stands after reading the overlay's children.
            throw new ArticleReaderException("Overlay " + id + " has no asset (line " + parser.getLineNumber() + ")");
        }
    }

    private static OnEventOverlayBinding.Type requiredEventType(XmlPullParser parser) throws ArticleReaderException {
        // Gives the parsed type. When choice yields its null default, requiredString is called so
        // that a missing type gets the usual required-attribute handling.
        final OnEventOverlayBinding.Type type = XmlReading.choice(parser, "type", OnEventOverlayBinding.Type.class, null);
        if (type == null) {
            XmlReading.requiredString(parser, "type");
        }
        return type;
    }

    /**
     * Used for overlays whose children can only be bindings; other elements are skipped.
     */
    private static void readBindings(XmlPullParser parser, BindableOverlay overlay) throws Exception {
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if (!readBinding(parser, overlay)) {
                XmlReading.skip(parser);
            }
        }
    }

    /**
     * Reads the element into the overlay's bindings if it is a binding; returns false otherwise,
     * leaving the parser where it was.
     */
    private static boolean readBinding(XmlPullParser parser, BindableOverlay overlay) throws Exception {
        // Actions are collected in a temporary SEQUENCE group; an onEvent with none fails the
        // read.
        if ("onEvent".equals(parser.getName())) {
            final OnEventOverlayBinding binding = new OnEventOverlayBinding(requiredEventType(parser));
            binding.target = XmlReading.string(parser, "target");
            final OverlayActionGroup actions = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
            readActions(parser, actions.actions);
            if (actions.actions.isEmpty()) {
                throw new ArticleReaderException("An <onEvent> of " + overlay.id + " has no action (line " + parser.getLineNumber() + ")");
            }
            // A single action is stored as it is and several as the sequence group, so two start
            // elements run one after the other.
            binding.action = actions.actions.size() == 1 ? actions.actions.get(0) : actions;
            overlay.bindings.add(binding);
            return true;
        }
        if ("match".equals(parser.getName())) {
            final MatchOverlayBinding binding = new MatchOverlayBinding();
            binding.target = XmlReading.string(parser, "target");
            binding.attributeToMatch = XmlReading.requiredString(parser, "attribute");
            binding.valueToMatch = XmlReading.requiredString(parser, "value");
            final String set = XmlReading.string(parser, "set");
            // A missing set attribute means "selected", the attribute slideshow buttons rely on.
            binding.attributeToSet = set == null ? "selected" : set;
            // All attributes are taken before the skip moves the parser off the start tag.
            XmlReading.skip(parser);
            overlay.bindings.add(binding);
            return true;
        }
        return false;
    }

    /**
     * Reads every child of the current element as an action, in order. Unlike elsewhere in this
     * reader, an unknown element fails the whole read instead of being skipped.
     */
    private static void readActions(XmlPullParser parser, List<BaseOverlayAction> actions) throws Exception {
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            final String name = parser.getName();
            final BaseOverlayAction action;
            // Start, stop and pause share one shape and differ only in their class.
            if ("start".equals(name) || "stop".equals(name) || "pause".equals(name)) {
                final OverlayAction overlayAction = "start".equals(name) ? new StartOverlayAction()
                        : "stop".equals(name) ? new StopOverlayAction() : new PauseOverlayAction();
                overlayAction.target = XmlReading.string(parser, "target");
                XmlReading.skip(parser);
                action = overlayAction;
            } else if ("openLink".equals(name)) {
                action = new OpenLinkAction(Uri.parse(XmlReading.requiredString(parser, "url")),
                        XmlReading.bool(parser, "confirm", false), XmlReading.bool(parser, "openInApp", true));
                XmlReading.skip(parser);
            } else if ("sleep".equals(name)) {
                action = new SleepOverlayAction(XmlReading.requiredInteger(parser, "time"));
                // loopCount repeats the wait: time 500 with loopCount 3 waits 1500 ms in all.
                action.loopCount = XmlReading.integer(parser, "loopCount", action.loopCount);
                XmlReading.skip(parser);
            } else if ("sequence".equals(name) || "parallel".equals(name)) {
                final OverlayActionGroup group = new OverlayActionGroup(
                        "sequence".equals(name) ? OverlayActionGroup.Type.SEQUENCE : OverlayActionGroup.Type.PARALLEL);
                group.loopCount = XmlReading.integer(parser, "loopCount", group.loopCount);
                // Group children are read by recursion, so groups nest to any depth; the recursive
                // loop consumes the group element itself, so no skip follows.
                readActions(parser, group.actions);
                action = group;
            } else {
                throw new ArticleReaderException("Unknown action <" + name + "> (line " + parser.getLineNumber() + ")");
            }
            actions.add(action);
        }
    }
}
