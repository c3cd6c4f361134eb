/*
 * A singleton that reports search executions and result views to AnalyticsTracker, keeping one
 * SearchMetrics across all calls. _cachedSearchTerm holds the previous search's term so the next
 * search can be reported as refining it. _cachedContentElement stops a results view from being
 * reported twice for the same first collection element. The term is set through setSearchTerm and
 * read back from the metrics when a search executes. resetCachedContentElement lets the same
 * results be reported again, and clearSearchMetrics drops both the metrics and the previous term.
 */
package com.quaroria.jones.analytics;

import com.quaroria.jones.analytics.metrics.CollectionMetrics;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.analytics.metrics.SearchMetrics;
import com.quaroria.jones.model.joins.CollectionElement;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Home of search events tracked for analytics
 *
 */
@Singleton
public class SearchEvents
{

    /**
     * Filled by the injection adapter after the no-argument constructor runs, and null until then.
     */
    @Inject  AnalyticsTracker _tracker;
    @Inject  ReferralMetrics _referralMetrics;

    private String _cachedSearchTerm = null;
    private CollectionElement _cachedContentElement = null;
    /**
     * Shared by every call, so the term, result count, position and refining data persist between
     * events.
     */
    private SearchMetrics _searchMetrics = new SearchMetrics();

    @Inject
    public SearchEvents()
    {

    }

    public void trackSearchExecution(CollectionElement firstCollectionElementAtSearch)
    {
        // Position and count are reset so the execution event does not carry results left over
        // from the earlier search.
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();
        CollectionMetrics collectionMetrics = new CollectionMetrics(firstCollectionElementAtSearch);
        // Example: search "cats", then "dogs"; at the second execution the cached term is "cats",
        // so it is recorded as refining, and the cache then becomes "dogs".
        if (!Strings.isNullOrEmpty(_cachedSearchTerm))
        {
            collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
            _searchMetrics.setData("refining", _cachedSearchTerm);
        }
        _cachedSearchTerm = _searchMetrics.getSearchTerm();
        // The term is copied to the injected ReferralMetrics so it is available beyond this class.
        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());
        _tracker.trackAction("SearchExecution",
                _searchMetrics.getMapForObject(),
                collectionMetrics.getMapForObject());
    }

    public void trackSearchViewResults(CollectionElement firstCollectionElementAtSearch, int resultCount)
    {
        // Only track a search collection once until the cached element is reset.
        if (firstCollectionElementAtSearch.getCollection().isSearch())
        {
            // This is a reference comparison, so a different instance for the same element counts
            // as new.
            if (_cachedContentElement != firstCollectionElementAtSearch)
            {
                // Covers a term that changed without trackSearchExecution running: the old cached
                // term is recorded as refining before the cache is updated.
                if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm()))
                {
                    _searchMetrics.setData("refining", _cachedSearchTerm);
                    _cachedSearchTerm = _searchMetrics.getSearchTerm();
                }
                _cachedContentElement = firstCollectionElementAtSearch;
                _searchMetrics.setSearchResultCount(resultCount);
                _searchMetrics.resetSearchPosition();
                _tracker.trackState("SearchResultsView",
                        _searchMetrics.getPageName(),
                        _searchMetrics.getMapForObject());
            }
        }
    }

    /**
     * There is no duplicate check and the cached element is left alone, so every call sends an
     * event.
     */
    public void trackEmptySearchViewResults()
    {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.setSearchResultCount(0);
        _tracker.trackState("SearchResultsView",
                _searchMetrics.getPageName(),
                _searchMetrics.getMapForObject());
    }

    public void setSearchTerm(String queryText)
    {
        // Null or empty input is ignored, which keeps the previous term in place.
        if (!Strings.isNullOrEmpty(queryText))
        {
            _searchMetrics.setSearchTerm(queryText);
        }
    }

    public String getSearchTerm()
    {
        return _searchMetrics.getSearchTerm();
    }

    public void resetCachedContentElement()
    {
        _cachedContentElement = null;
    }

    public void clearSearchMetrics()
    {
        // The cached element is not cleared here; resetCachedContentElement does that separately.
        _searchMetrics.clearMetrics();
        _cachedSearchTerm = null;
    }

}
