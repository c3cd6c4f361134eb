/*
 * Checks how CollectionViewUtils picks a LoadAt from the starting intent: from a search query,
 * from an explicit load_at extra, and by falling back to the top-level content.
 */
package com.quaroria.jones.collectionview.controller;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;

import com.quaroria.jones.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where the collection activity opens, read from the intent that starts it. */
@RunWith(RobolectricTestRunner.class)
public class CollectionViewUtilsTest {

    @Test
    public void loadAtExtraWinsOverASearchAndAPlainLaunchOpensTheTopLevelContent() {
        // The utilities come from the application graph, so the test uses the app's own wiring.
        CollectionViewUtils utils = MainApplication.getApplication().getApplicationGraph().get(CollectionViewUtils.class);

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " storms ");
        LoadAt searchLoadAt = utils.getLoadAtFromIntent(search);
        assertEquals(LoadAt.Type.LOAD_VIA_SEARCH, searchLoadAt.getType());
        // The query comes back trimmed: " storms " becomes "storms".
        assertEquals("storms", searchLoadAt.getSearchString());

        Intent explicit = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "storms")
                .putExtra("load_at", new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, Integer.valueOf(7)));
        // The load_at extra wins even though the intent also carries a search query.
        LoadAt explicitLoadAt = utils.getLoadAtFromIntent(explicit);
        assertEquals(LoadAt.Type.LOAD_VIA_ELEMENT_ID, explicitLoadAt.getType());
        assertEquals(Integer.valueOf(7), explicitLoadAt.getCollectionElementId());

        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, utils.getLoadAtFromIntent(new Intent(Intent.ACTION_MAIN)).getType());
        // A query of only spaces counts as no search, so it falls back like a plain launch.
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                utils.getLoadAtFromIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "  ")).getType());
    }
}
