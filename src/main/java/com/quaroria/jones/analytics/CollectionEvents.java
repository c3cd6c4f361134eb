/*
 * Sends collection-level analytics and keeps the current collection's metrics cached in one
 * CollectionMetrics object, which other event classes read through getStateData. Scroll, view,
 * open and the update methods rewrite that cache, and click sends it as it stands. Impressions and
 * download events build fresh metrics and leave the cache alone. An open event fires only when the
 * opened collection's name differs from the cached one. Both view and open mark the collection as
 * home when it leads the drawer collection, and search collections are kept out of both events and
 * only update the cache with the search term.
 */
package com.quaroria.jones.analytics;

import com.quaroria.jones.analytics.metrics.CollectionMetrics;
import com.quaroria.jones.analytics.metrics.NestedMetrics;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionEvents {

    /**
     * This cache is shared across calls and, through getStateData, with ArticleEvents and
     * BannerEvents; clearCachedCollectionMetrics empties it.
     */
    private CollectionMetrics _collectionMetrics = new CollectionMetrics();

    @Inject AnalyticsTracker _tracker;
    @Inject ReferralMetrics _referralMetrics;
    @Inject SearchEvents _searchEvents;

    @Inject
    public CollectionEvents() {
    }

    /**
     * Overwrites both the cached collection metrics and the referral data with this element and
     * SCROLL, so later events from other classes report this collection.
     */
    public void trackScroll(CollectionElement collectionElement) {
        _collectionMetrics.setMetrics(collectionElement);
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);

        _tracker.trackAction(
                "CollectionScroll",
                _collectionMetrics.getMapForObject()
        );
    }

    /**
     * Sends the cached collection metrics left by the last scroll, view or open, not metrics built
     * from collectionElement; only the nested metrics describe the clicked element. The referral
     * is set from the parent with CLICK.
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);

        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction(
                "CollectionClick",
                nestedMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject(),
                _referralMetrics.getMapForObject()
        );
    }

    public void trackView(CollectionElement collectionElement, CollectionContext collectionContext) {
        // A null element, or one with no collection, passes this check; only a known search
        // collection is skipped.
        if (collectionElement == null || collectionElement.getCollection() == null || !collectionElement.getCollection().isSearch()) {
            _collectionMetrics.setMetrics(collectionElement);

            // The HOME type overwrites the type that setMetrics wrote just above, so this step
            // must come after it.
            if (isCollectionHome(collectionElement, collectionContext))
                _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);

            _tracker.trackState(
                "CollectionView",
                _collectionMetrics.getPageName(),
                _collectionMetrics.getMapForObject(),
                _referralMetrics.getMapForObject()
            );
        }
    }

    public void trackOpen(CollectionElement collectionElement, CollectionContext collectionContext) {
        // exclude tracking this event for search collections, only show it the first time
        if (collectionElement != null && collectionElement.getCollection() != null && collectionElement.getCollection().isSearch()) {
            // A search collection only records the search term into the cache, and no event is
            // sent.
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
        }
        else if (collectionElement != null) {
            // A null element sends nothing. The content element is assumed to be a Collection.
            ContentElement<?> element = collectionElement.getContentElement();

            // Because this compares against the cached name, opening the same collection twice in
            // a row sends only one event.
            if (!element.getName().equals(_collectionMetrics.getCollectionName())) {
                _searchEvents.clearSearchMetrics();
                _collectionMetrics.setMetrics(collectionElement);
                Collection c = (Collection)element;
                // The value returned by incrementViewCount is sent as the open count, and the
                // count is only bumped when the event actually fires.
                _collectionMetrics.setCollectionOpenCount(c.incrementViewCount());
                if (isCollectionHome(collectionElement, collectionContext))
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                _tracker.trackState(
                    "CollectionOpen",
                    _collectionMetrics.getPageName(),
                    _collectionMetrics.getMapForObject(),
                    _referralMetrics.getMapForObject()
                );
            }
        }
    }

    /**
     * Returns true when the drawer collection has no leading chunk, or when the first viewable
     * element of that chunk equals collectionElement. An empty chunk (viewable size 0) or a null
     * first element gives false. For example, a chunk with 3 viewable elements whose element 0 is
     * this element gives true.
     */
    private boolean isCollectionHome(CollectionElement collectionElement, CollectionContext collectionContext) {
        boolean collectionIsHome = false;

        Collection topLevelCollection = collectionContext.getDrawerCollection();
        if (topLevelCollection.getLeadingChunk() == null) {
            collectionIsHome = true;
        } else {
            ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
            if (leadingPagedChunk.currentViewableSize() > 0) {
                CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
                if (firstElementInTopLevelCollection != null) {
                    collectionIsHome = firstElementInTopLevelCollection.equals(collectionElement);
                }
            }
        }

        return collectionIsHome;
    }

    /**
     * Builds its own CollectionMetrics, so impressions of many elements never overwrite the cached
     * state.
     */
    public void trackImpression(CollectionElement collectionElement) {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);

        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collectionElement);

        _tracker.trackAction(
                "CollectionImpression",
                nestedMetrics.getMapForObject(),
                colMetrics.getMapForObject(),
                _referralMetrics.getMapForObject()
        );
    }

    /**
     * Like the other download events, this uses fresh STATIC metrics with the "Save Collection"
     * gesture and leaves the cache untouched.
     */
    public void trackDownloadStart(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction(
                "CollectionDownloadStart",
                metrics.getMapForObject()
        );
    }

    public void trackDownloadCompleteByPinning(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction(
                "CollectionDownloadComplete",
                metrics.getMapForObject()
        );
    }

    /**
     * Each of the three termination reasons passes its own fixed error string to
     * trackDownloadTerminated.
     */
    public void trackDownloadTerminatedByUserCancellation(Collection collection) {
        trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection) {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection) {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    private void trackDownloadTerminated(Collection collection, String errorSource) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("error", errorSource);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction(
                "CollectionDownloadTerminated",
                metrics.getMapForObject()
        );
    }

    /**
     * Reflects whatever the last write or clear left in the cache.
     */
    public Map<String,Object> getStateData() {
        return _collectionMetrics.getMapForObject();
    }

    /**
     * Rewrites the cache as a STATIC collection without sending any event.
     */
    public void updateMetrics(Collection collection) {
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }

    public void updateSearchMetrics(String searchTerm) {
        _collectionMetrics.setSearchCollectionMetrics(searchTerm);
    }

    public void clearCachedCollectionMetrics() {
        _collectionMetrics.clearMetrics();
    }

}
