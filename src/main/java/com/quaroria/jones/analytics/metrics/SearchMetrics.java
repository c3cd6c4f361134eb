/*
 * Tracks a search under "dps.search." keys: the term, the result count and the tapped position.
 */
package com.quaroria.jones.analytics.metrics;

public class SearchMetrics extends AnalyticsMetrics {

    public void setSearchTerm(String searchText) {
        setData("term", searchText);
    }

    public String getSearchTerm() {
        Object searchTerm = getData("term");
        return searchTerm != null ? searchTerm.toString() : null;
    }

    public void setSearchResultCount(int searchResultCount) {
        // Negative values remove the key, so -1 clears the count; zero is recorded.
        if (searchResultCount < 0) {
            setData("resultCount", null);
        } else {
            setData("resultCount", searchResultCount);
        }
    }

    public void setSearchPosition(int position) {
        if (position < 0) {
            setData("position", null);
        } else {
            setData("position", position);
        }
    }

    public void resetSearchPosition() {
        setData("position", null);
    }

    public void resetSearchResultCount() {
        setData("resultCount", null);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    @Override
    public String getPrefix() {
        return "dps.search.";
    }

    @Override
    public String getPageName() {
        // The page name is built from the term; with no term it reads "Search Collection for
        // null", because string concatenation prints null that way.
        return "Search Collection for " + getSearchTerm();
    }

}
