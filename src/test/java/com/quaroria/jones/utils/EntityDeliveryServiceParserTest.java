/*
 * Feeds EntityDeliveryServiceParser hand-written JSON in the shape an entity delivery service
 * serves: a publication, and a collection that embeds its elements and layout. It also gives the
 * parser malformed documents that it must refuse with EntityDeliveryServiceParserException. The
 * test application is plain android.app.Application, so the parser is built directly rather than
 * taken from a graph. The assertions pin how fields are renamed, defaulted and typed on their way
 * into the descriptor classes.
 */
package com.quaroria.jones.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.BannerDescriptor;
import com.quaroria.jones.model.vo.CardTemplateDescriptor;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LayoutDescriptor;
import com.quaroria.jones.model.vo.PublicationDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityDeliveryServiceParserTest {

    /**
     * The topLevelContentBrowsePage link carries entityName and entityId beside its href, which is
     * all the publication model uses to build a shell of the top collection.
     */
    private static final String PUBLICATION = """
        { "entityType": "publication", "entityName": "localproj", "entityId": "urn:localproj", "version": "3",
          "title": "Local", "socialSharingEnabled": true, "searchEnabled": true, "searchProductionEnabled": false,
          "modified": "2016-01-02T03:04:05Z",
          "_links": {
            "self": { "href": "/publication/localproj;version=3?deviceSegment=phone_android" },
            "latestVersion": { "href": "/publication/localproj?deviceSegment=phone_android" },
            "getEntity": { "href": "/publication/localproj/{entityType}/{entityName}?deviceSegment=phone_android" },
            "topLevelContentBrowsePage": { "href": "/publication/localproj/view/top;version=1?deviceSegment=phone_android",
                                           "entityName": "top", "entityId": "urn:localproj:view:top" } } }
        """;

    /**
     * Holds one element of each kind, and only the banner says isShell false. The embedded layout
     * defines the wide template, links both wide and small, and has no self link of its own.
     */
    private static final String COLLECTION = """
        { "entityType": "view", "entityName": "top", "entityId": "urn:localproj:view:top", "version": "1",
          "title": "Top", "openTo": "browsePage", "lateralNavigation": false, "allowDownload": true,
          "restrictedContent": { "urn:localproj:view:members": "gold" },
          "_links": {
            "self": { "href": "/publication/localproj/view/top;version=1?deviceSegment=phone_android" },
            "layout": { "href": "/publication/localproj/layout/grid;version=1", "entityName": "grid" },
            "thumbnail": { "href": "/static/top.jpg", "downSamples": { "512": "/static/top_512.jpg" } } },
          "elements": {
            "totalNumberOfItems": 3,
            "elements": [
              { "entityType": "article", "entityName": "a1", "entityId": "urn:localproj:article:a1", "sortValue": "0001",
                "_links": { "self": { "href": "/publication/localproj/article/a1;version=1?deviceSegment=phone_android" },
                            "cardTemplate": { "href": "/publication/localproj/cardtemplate/small;version=1", "entityName": "small" } } },
              { "entityType": "banner", "entityName": "b1", "isShell": false, "sortValue": "0002", "tapAction": "webLink",
                "_links": { "self": { "href": "/publication/localproj/banner/b1;version=1?deviceSegment=phone_android" },
                            "webLink": { "href": "navto://article/a1" },
                            "cardTemplate": { "href": "/publication/localproj/cardtemplate/wide;version=1", "entityName": "wide" } } },
              { "entityType": "collection", "entityName": "sub", "sortValue": "0003",
                "_links": { "self": { "href": "/publication/localproj/view/sub;version=1?deviceSegment=phone_android" },
                            "cardTemplate": { "href": "/publication/localproj/cardtemplate/small;version=1", "entityName": "small" } } } ],
            "_links": { "next": { "href": "/publication/localproj/view/top;version=1/elements?page=1" } } },
          "layout": {
            "entityName": "grid", "isShell": false, "cellsPerLine": 2, "cellAspectRatio": 1.5,
            "lateralMargin": "8dip", "gutter": "4dip", "backgroundColor": "#336699",
            "cardTemplates": [
              { "entityName": "wide", "blueprint": "image-left", "width": -1, "height": 1,
                "borders": { "bottom": { "stroke": "1dip", "color": "#80FF0000" } },
                "metadataGroup": { "align": "middle", "field1": { "text": "{{title}}", "fontColor": "#000000" } },
                "_links": { "self": { "href": "/publication/localproj/cardtemplate/wide;version=1" } } } ],
            "_links": { "cardTemplates": [
              { "href": "/publication/localproj/cardtemplate/wide;version=1", "entityName": "wide" },
              { "href": "/publication/localproj/cardtemplate/small;version=1", "entityName": "small" } ] } } }
        """;

    /**
     * JUnit creates a new test instance for each test method, so every test gets a fresh parser.
     */
    private final EntityDeliveryServiceParser _parser = new EntityDeliveryServiceParser();

    @Test
    public void publicationNamesItsTopLevelCollection() throws Exception {
        PublicationDescriptor publication = _parser.parsePublication(json(PUBLICATION));

        // The self href is kept verbatim, with its matrix parameter and query.
        assertEquals("/publication/localproj;version=3?deviceSegment=phone_android", publication.selfHref);
        // publicationId is filled from the document's entityId.
        assertEquals("urn:localproj", publication.publicationId);
        assertFalse(publication.isShell);
        // Compared as a Boolean object, so the field must hold FALSE, not null.
        assertEquals(Boolean.FALSE, publication.searchProductionEnabled);
        // The timestamp ends in Z, so it is read as UTC, and the expected value is its epoch
        // milliseconds.
        assertEquals(1451703845000L, publication.modified.getTime());
        assertEquals("/publication/localproj?deviceSegment=phone_android", publication.links.get("latestVersion").href);

        // The publication model turns the browse page link into a shell of its top collection.
        CollectionDescriptor top = Publication.getTopLevelContentDescriptor(publication);
        // The shell's href, entityId and name all come from the browse page link: its href and the
        // entityName and entityId fields beside it.
        assertEquals("/publication/localproj/view/top;version=1?deviceSegment=phone_android", top.selfHref);
        assertEquals("urn:localproj:view:top", top.entityId);
        assertEquals("top", top.name);
        assertTrue(top.isShell);
    }

    @Test
    public void collectionCarriesItsElementsAndLayout() throws Exception {
        CollectionDescriptor collection = _parser.parseCollection(json(COLLECTION));

        assertFalse(collection.isShell);
        // horizontalNavigation is filled from the JSON key lateralNavigation.
        assertEquals(Boolean.FALSE, collection.horizontalNavigation);
        // restrictedContent becomes a map from a collection's entityId to its value.
        assertEquals("gold", collection.restrictedCollectionMap.get("urn:localproj:view:members"));
        // The downSamples keys arrive as JSON strings and are stored as integers, so get(512)
        // finds the entry for "512".
        assertEquals("/static/top_512.jpg", collection.links.get("thumbnail").downSamplesDescriptor.downSamples.get(512));

        // Elements keep their order and kind; listed entities are shells unless they say otherwise.
        assertEquals(Integer.valueOf(3), collection.elements.totalNumberOfItems);
        // The elements page keeps its own _links, separate from the collection's.
        assertEquals("/publication/localproj/view/top;version=1/elements?page=1", collection.elements.links.get("next").href);
        // entityType picks the descriptor class, so a wrong class fails here with
        // ClassCastException.
        ArticleDescriptor article = (ArticleDescriptor) collection.elements.elements.get(0);
        BannerDescriptor banner = (BannerDescriptor) collection.elements.elements.get(1);
        assertTrue(collection.elements.elements.get(2) instanceof CollectionDescriptor);
        assertTrue(article.isShell);
        assertFalse(banner.isShell);
        assertEquals("0001", article.sortValue);
        // Java resolves fields by static type, so the cast reads sortValue as EntityDescriptor
        // declares it; both views must give the same value.
        assertEquals("0001", ((EntityDescriptor) article).sortValue);
        // The element's JSON has no publication field, yet its descriptor still carries the
        // publication's entityId.
        assertEquals("urn:localproj", article.publicationId);
        // Link fields other than href are kept by name in otherData.
        assertEquals("small", article.links.get("cardTemplate").otherData.get("entityName"));
        // tapAction stays the raw string from the JSON.
        assertEquals("webLink", banner.tapAction);

        // The layout's template list holds the embedded template and a shell for the one only linked.
        LayoutDescriptor layout = collection.layout;
        assertFalse(layout.isShell);
        // The embedded layout has no self link, so its selfHref comes from the collection's layout
        // link.
        assertEquals("/publication/localproj/layout/grid;version=1", layout.selfHref);
        assertEquals(Integer.valueOf(2), layout.cellsPerLine);
        // #336699 has no alpha byte and comes out opaque, with 0xFF as its top byte.
        assertEquals(0xFF336699, layout.backgroundColor.intValue());
        // The cardTemplates link is a JSON array, stored under the same key in otherData as a list
        // of descriptors in link order.
        @SuppressWarnings("unchecked")
        List<CardTemplateDescriptor> templates =
                (List<CardTemplateDescriptor>) layout.links.get("cardTemplates").otherData.get("cardTemplates");
        assertEquals(2, templates.size());
        CardTemplateDescriptor wide = templates.get(0);
        // The linked list holds the embedded descriptor object itself, not an equal copy.
        assertSame(layout.cardTemplates.get(0), wide);
        assertFalse(wide.isShell);
        // Blueprint strings map to enum constants, so image-left becomes IMAGE_ON_LEFT.
        assertEquals(CardTemplate.CardBlueprint.IMAGE_ON_LEFT, wide.blueprint);
        // A width of -1 is kept as given.
        assertEquals(Integer.valueOf(-1), wide.width);
        // An eight-digit colour keeps its alpha byte, here 0x80.
        assertEquals(0x80FF0000, wide.borders.get(CardTemplate.Layout.BOTTOM).color);
        // Sides missing from borders still get an entry, with stroke 0dip.
        assertEquals("0dip", wide.borders.get(CardTemplate.Layout.TOP).stroke);
        // The align value middle maps to CENTER.
        assertEquals(CardTemplate.GroupAlignment.CENTER, wide.metadataGroup.align);
        assertEquals("{{title}}", wide.metadataGroup.field1.text);
        // Fields missing from the metadata group stay null.
        assertNull(wide.metadataGroup.field2);
        CardTemplateDescriptor small = templates.get(1);
        // small is only linked, so it becomes a shell whose name and self href come from the link.
        assertTrue(small.isShell);
        assertEquals("small", small.name);
        assertEquals("/publication/localproj/cardtemplate/small;version=1", small.links.get("self").href);
    }

    @Test
    public void malformedDocumentsAreRefused() {
        // Truncated JSON and a top-level array are refused as well as wrong content.
        assertArticleRefused("{ \"entityName\": \"a1\", ");
        assertArticleRefused("[ 1, 2 ]");
        // an entity without a self link has no identity
        assertArticleRefused("{ \"entityName\": \"a1\", \"_links\": { \"thumbnail\": { \"href\": \"/a1.jpg\" } } }");
        // Typed fields are checked: a non-boolean isAd or an unparseable published value refuses
        // the whole article.
        assertArticleRefused("{ \"_links\": { \"self\": { \"href\": \"/a1\" } }, \"isAd\": \"maybe\" }");
        assertArticleRefused("{ \"_links\": { \"self\": { \"href\": \"/a1\" } }, \"published\": \"yesterday\" }");
        try {
            // An elements page with no elements array is refused even when totalNumberOfItems is
            // 0.
            _parser.parseElements(json("{ \"totalNumberOfItems\": 0 }"));
            fail("Parsed an elements page without elements");
        } catch (EntityDeliveryServiceParserException expected) {
            // a page must list its elements, even when there are none
        }
    }

    /**
     * Passes only when parseArticle throws EntityDeliveryServiceParserException; a normal return
     * fails the test, and any other exception escapes as an error.
     */
    private void assertArticleRefused(String document) {
        try {
            _parser.parseArticle(json(document));
            fail("Parsed a malformed document: " + document);
        } catch (EntityDeliveryServiceParserException expected) {
            // refused
        }
    }

    /**
     * Encodes the text as UTF-8 into a fresh stream for each parse.
     */
    private static InputStream json(String document) {
        return new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));
    }
}
