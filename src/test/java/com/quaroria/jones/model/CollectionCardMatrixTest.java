/*
 * Parses a collection whose two-column layout carries three card templates, and lets the entity
 * factory build it. The test then checks where the collection's CardMatrix places each of the five
 * articles. Each article links to one of the layout's templates by entity name, and the templates'
 * widths and heights decide how many cells each card covers. Cards are checked both by adapter
 * position and by grid cell, and the two lookups must agree.
 */
package com.quaroria.jones.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import dagger.ObjectGraph;

@RunWith(RobolectricTestRunner.class)
public class CollectionCardMatrixTest {

    /** Two columns; a full width card, small 1x1 cards and a card two rows tall. */
    private static final String COLLECTION = """
        { "entityType": "view", "entityName": "grid", "entityId": "urn:testproj:view:grid", "version": "1",
          "_links": { "self": { "href": "/publication/testproj/view/grid;version=1?deviceSegment=phone_android" },
                      "layout": { "href": "/publication/testproj/layout/two;version=1", "entityName": "two" } },
          "layout": { "entityName": "two", "isShell": false, "cellsPerLine": 2, "cellAspectRatio": 1.0,
            "cardTemplates": [
              { "entityName": "wide", "blueprint": "image-top", "width": -1, "height": 1,
                "_links": { "self": { "href": "/publication/testproj/cardtemplate/wide;version=1" } } },
              { "entityName": "small", "blueprint": "image-top", "width": 1, "height": 1,
                "_links": { "self": { "href": "/publication/testproj/cardtemplate/small;version=1" } } },
              { "entityName": "tall", "blueprint": "full-image", "width": 1, "height": 2,
                "_links": { "self": { "href": "/publication/testproj/cardtemplate/tall;version=1" } } } ] },
          "elements": { "elements": [
            %s, %s, %s, %s, %s ] } }
        """.formatted(article("a1", "wide"), article("a2", "small"), article("a3", "small"),
                      article("a4", "tall"), article("a5", "small"));

    /**
     * Builds one article element in JSON. Its name is also its sort value, and its card template
     * link points at one of the layout's templates.
     */
    private static String article(String name, String template) {
        return """
            { "entityType": "article", "entityName": "%1$s", "sortValue": "%1$s",
              "_links": { "self": { "href": "/publication/testproj/article/%1$s;version=1?deviceSegment=phone_android" },
                          "cardTemplate": { "href": "/publication/testproj/cardtemplate/%2$s;version=1", "entityName": "%2$s" } } }
            """.formatted(name, template);
    }

    @Test
    public void layoutAndCardTemplatesPlaceTheCollectionsCards() throws Exception {
        ObjectGraph graph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
        EntityDeliveryServiceParser parser = graph.get(EntityDeliveryServiceParser.class);
        Collection collection = graph.get(EntityFactory.class).getOrCreateCollection(parser.parseCollection(
                new ByteArrayInputStream(COLLECTION.getBytes(StandardCharsets.UTF_8))));

        CardMatrix matrix = collection.getMatrix();

        assertEquals(2, matrix.getWidth());
        assertEquals(5, matrix.getCount());
        // Four rows: the wide card fills row 0 and two small cards fill row 1. The tall card and
        // the last small card share rows 2 and 3.
        assertEquals(4, matrix.getHeight());
        // the wide card takes the first row, the small ones fill the next
        assertPlaced(matrix, 0, "a1", 0, 0);
        // A width of -1 makes the card span the whole line, so both cells of row 0 hold the same
        // card.
        assertSame(matrix.get(0, 0), matrix.get(0, 1));
        assertPlaced(matrix, 1, "a2", 1, 0);
        assertPlaced(matrix, 2, "a3", 1, 1);
        // the tall card covers two rows of its column, and the next small card goes beside it
        assertPlaced(matrix, 3, "a4", 2, 0);
        // The tall card is the same object in rows 2 and 3 of column 0.
        assertSame(matrix.get(2, 0), matrix.get(3, 0));
        assertPlaced(matrix, 4, "a5", 2, 1);
        // Nothing follows the last small card, so the cell below it stays empty.
        assertNull(matrix.get(3, 1));
    }

    /** The card at an adapter position holds the element and sits with its corner at the cell. */
    private static void assertPlaced(CardMatrix matrix, int position, String name, int row, int column) {
        // The position lookup, the cell lookup and the reverse index lookup must all lead to the
        // same card.
        Card card = matrix.get(position);
        assertEquals(name, card.getContentElement().getName());
        assertEquals(row, card.getLocation().row);
        assertEquals(column, card.getLocation().column);
        assertSame(card, matrix.get(row, column));
        assertEquals(position, matrix.getCardIndex(card));
    }
}
