/*
 * Sends banner clicks and impressions to the analytics tracker. Each event carries freshly built
 * banner metrics, the collection state cached by CollectionEvents and the current referral map.
 */
package com.quaroria.jones.analytics;

import com.quaroria.jones.analytics.metrics.BannerMetrics;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents {

    private BannerMetrics _bannerMetrics = new BannerMetrics();

    @Inject AnalyticsTracker _tracker;
    @Inject CollectionEvents _collectionEvents;
    @Inject ReferralMetrics _referralMetrics;

    @Inject
    public BannerEvents() {

    }

    /**
     * The referral is overwritten with the parent element and CLICK before its map is read, so
     * this click and any later event that reads the referral carry it.
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        BannerMetrics metrics = new BannerMetrics();
        metrics.setMetrics(collectionElement);

        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction(
                "BannerClick",
                metrics.getMapForObject(),
                _collectionEvents.getStateData(),
                _referralMetrics.getMapForObject()
        );
    }

    /**
     * The referral is not updated here, so the impression carries whatever the last gesture wrote.
     */
    public void trackImpression(CollectionElement bannerCollectionElement) {
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(bannerCollectionElement);

        _tracker.trackAction(
            "BannerImpression",
            bannerMetrics.getMapForObject(),
            _collectionEvents.getStateData(),
            _referralMetrics.getMapForObject()
        );
    }
}
