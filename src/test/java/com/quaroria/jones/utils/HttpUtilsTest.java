/*
 * Builds hrefs with HttpUtils and EntityFactory from the running application's object graph. Using
 * the project id and segment from SettingsService, it checks that the unversioned and versioned
 * forms differ only by the version matrix parameter.
 */
package com.quaroria.jones.utils;

import static org.junit.Assert.assertEquals;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.model.enums.EntityType;
import com.quaroria.jones.model.factory.EntityFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dagger.ObjectGraph;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /**
     * Shell hrefs (also their database keys) are the unversioned form of EntityFactory's versioned
     * hrefs, for the configured project; collections ask for their embedded parts in both.
     */
    @Test
    public void getEntityHrefsAreTheUnversionedFormOfVersionedHrefs() {
        // The cast holds because Robolectric creates the application named in the manifest, and no
        // @Config replaces it here.
        ObjectGraph graph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
        HttpUtils httpUtils = graph.get(HttpUtils.class);
        EntityFactory entityFactory = graph.get(EntityFactory.class);
        SettingsService settings = graph.get(SettingsService.class);
        String segment = settings.getSegmentName();

        String article = httpUtils.createGetEntityHref(EntityType.ARTICLE, "a1", segment);
        assertEquals("/publication/" + settings.getProjectId() + "/article/a1?deviceSegment=" + segment, article);
        // replace puts the version before the query, so /publication/P/article/a1?deviceSegment=S
        // becomes /publication/P/article/a1;version=3?deviceSegment=S, which must equal the
        // versioned href of the same entity id.
        assertEquals(article.replace("?", ";version=3?"),
                entityFactory.generateVersionedHref(entityFactory.generateEntityId(EntityType.ARTICLE, "a1"), "3"));

        String view = httpUtils.createGetEntityHref(EntityType.VIEW, "top", segment);
        // Views add &embed=all to ask for their embedded parts, and since only '?' is replaced,
        // the versioned form keeps it too.
        assertEquals("/publication/" + settings.getProjectId() + "/view/top?deviceSegment=" + segment + "&embed=all", view);
        assertEquals(view.replace("?", ";version=3?"),
                entityFactory.generateVersionedHref(entityFactory.generateEntityId(EntityType.VIEW, "top"), "3"));

        // The publication's own document, which its update check asks for when it has no link.
        assertEquals("/publication/" + settings.getProjectId() + "?deviceSegment=" + segment,
                httpUtils.createGetEntityHref(EntityType.PUBLICATION, settings.getProjectId(), segment));
    }
}
