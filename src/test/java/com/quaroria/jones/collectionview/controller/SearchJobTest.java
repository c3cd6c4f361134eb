/*
 * Each test starts the app at "top" and searches through the toolbar's search action. search()
 * submits the term in the action's SearchView, takes the ACTION_SEARCH intent the submission
 * starts, and delivers it back to the same activity through the controller's newIntent. The tests
 * check the results page (a single matching card, or a message that nothing matched), the
 * SearchResultsView analytics event with its term and count, and that reopening the action shows
 * the last query.
 */
package com.quaroria.jones.collectionview.controller;

import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.advance;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.findAll;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.AnalyticsEvent;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.analytics.RecordingHandler;
import com.quaroria.jones.browseview.view.BrowseView;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.CollectionActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J8: search from the toolbar's search action, through the publication's search link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();
    /**
     * The controller is kept because search() needs it for newIntent, which get() alone does not
     * offer.
     */
    private ActivityController<CollectionActivity> _controller;
    private CollectionActivity _activity;

    @Before
    public void startTheApp() throws Exception {
        _controller = start(launcher());
        _activity = _controller.get();
        awaitFocus(_activity, "top");
    }

    @Test
    public void searchActionShowsTheMatchingArticlesAsCardsOrSaysThereAreNone() throws Exception {
        search("PDF");

        View screen = _activity.getWindow().getDecorView();
        // The results page takes its focus name from the term itself.
        awaitFocus(_activity, "PDF");
        // The wait passes when any BrowseView in the tree holds exactly one card and that card
        // text.
        await(() -> findAll(screen, BrowseView.class).stream()
                .anyMatch(results -> findAll(results, CardView.class).size() == 1 && findText(results, "A PDF article") != null));
        // A first search pushes one page on top of "top".
        assertEquals(1, _activity.getSupportFragmentManager().getBackStackEntryCount());

        // The second search runs while the first results are still shown and must replace them
        // with the no-results message.
        search("nothing like this");
        await(() -> findText(screen, "No results found") != null);
    }

    @Test
    public void aSearchWithResultsIsTrackedWithItsTermAndCount() throws Exception {
        // The handler is installed before the search, so the results event is recorded.
        RecordingHandler queue = RecordingHandler.install();
        // The home page's own open, tracked once its cards are laid out, clears a search term.
        CollectionEvents collectionEvents = MainApplication.getApplication().getApplicationGraph().get(CollectionEvents.class);
        await(() -> "top".equals(collectionEvents.getStateData().get("dps.col.name")));
        search("PDF");

        // The event is looked up once to wait for it and again to read it, since await returns no
        // value.
        await(() -> queue.find(null, "SearchResultsView") != null);
        AnalyticsEvent view = queue.find(null, "SearchResultsView");
        assertEquals("PDF", view.eventData.get("dps.search.term"));
        // The expected 1 is boxed to an Integer for assertEquals(Object, Object), so the stored
        // count must be an Integer equal to 1, not a Long.
        assertEquals(1, view.eventData.get("dps.search.resultCount"));
    }

    @Test
    public void searchActionReopensWithTheLastSearch() throws Exception {
        search("PDF");
        awaitFocus(_activity, "PDF");

        SearchView field = openSearch();
        // Advancing the clock lets posted work fill the field before the query is read.
        advance(100);
        assertEquals("PDF", field.getQuery().toString());
    }

    /** Types the term into the toolbar's search action; the activity gets the search as a new intent. */
    private void search(String term) throws Exception {
        // Passing true as the second argument submits the query as well as setting it.
        openSearch().setQuery(term, true);

        // The submission is only recorded as a started activity, so the test delivers it to the
        // activity itself.
        Intent search = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        _controller.newIntent(search);
    }

    /** Expands the toolbar's search action, as a tap on it does. */
    private SearchView openSearch() throws Exception {
        Menu menu = ((Toolbar) _activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem action = null;
        // The loop keeps the last item whose action view is a SearchView; assertNotNull fails the
        // test if there is none.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) {
                action = menu.getItem(i);
            }
        }
        assertNotNull(action);
        // The action may be hidden while the screen loads, so expanding waits until it is visible.
        await(action::isVisible);
        action.expandActionView();
        return (SearchView) action.getActionView();
    }
}
