/*
 * Parses a card template whose margins use dips, a percentage, pixels and an unreadable value. It
 * then distills the template at density 2 and checks the pixel margins and the card's inner size.
 */
package com.quaroria.jones.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.enums.Orientation;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import dagger.ObjectGraph;

/** A card template's dimension strings, turned into pixels as the browse view lays cards out. */
@RunWith(RobolectricTestRunner.class)
public class CardTemplateDimensionsTest {

    /**
     * Left is 4dip, right is 10%, top is 12px and bottom is "wide"; the card spans two cells
     * across and one down.
     */
    private static final String TEMPLATE = """
        { "entityType": "cardTemplate", "entityName": "sizes", "entityId": "urn:localproj:cardtemplate:sizes",
          "version": "1", "blueprint": "no-image", "width": 2, "height": 1,
          "margins": { "left": "4dip", "right": "10%", "top": "12px", "bottom": "wide" },
          "_links": { "self": { "href": "/publication/localproj/cardtemplate/sizes;version=1" } } }
        """;

    @Test
    public void dipsScaleWithDensityPercentagesFollowTheCardAndUnreadableValuesCountAsZero() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        CardTemplate template = graph.get(EntityFactory.class).getOrCreateCardTemplate(
                graph.get(EntityDeliveryServiceParser.class).parseCardTemplate(
                        new ByteArrayInputStream(TEMPLATE.getBytes(StandardCharsets.UTF_8))));
        // Density 2 turns one dip into two pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        metrics.scaledDensity = 2f;

        // Two 150 px cells and a 10 px gutter: the card is 310 px wide and 100 px high.
        DistilledCardTemplate distilled = new DistilledCardTemplate();
        template.distill(distilled, 150, 100, 0, 10, 2, metrics, new CardMatrix(2), Orientation.PORTRAIT);

        assertTrue(distilled.initialized);
        // 4dip at density 2 gives 8 px, and 10% of the 310 px card width gives 31 px. 12px stays
        // 12, and "wide" cannot be read, so it gives 0.
        assertEquals(8, distilled.marginLeft);
        assertEquals(31, distilled.marginRight);
        assertEquals(12, distilled.marginTop);
        assertEquals(0, distilled.marginBottom);
        // The inner size takes the margins away: 310 - 8 - 31 = 271 wide and 100 - 12 - 0 = 88
        // high.
        assertEquals(310 - 8 - 31, distilled.width);
        assertEquals(100 - 12, distilled.height);
    }
}
