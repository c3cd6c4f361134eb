/*
 * Turns article gestures, views, previews, impressions and shares into analytics calls on the
 * injected tracker. Each public method builds per-event metric objects and adds the collection
 * state cached by CollectionEvents and the referral data held in ReferralMetrics. It then sends
 * them as an action or, for views, as a state. Scroll and click first write a gesture into the
 * shared referral metrics, so that gesture goes out with this event and with any later event that
 * reads the same object. Only Article content is sent; other or missing content is logged by the
 * article-event and preview paths and dropped silently by shares.
 */
package com.quaroria.jones.analytics;

import com.quaroria.jones.analytics.metrics.AdMetrics;
import com.quaroria.jones.analytics.metrics.AppMetrics;
import com.quaroria.jones.analytics.metrics.ArticleMetrics;
import com.quaroria.jones.analytics.metrics.ContentMetrics;
import com.quaroria.jones.analytics.metrics.MeteredMetrics;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.analytics.metrics.SearchMetrics;
import com.quaroria.jones.analytics.metrics.ShareMetrics;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleEvents {

    /**
     * The injection adapter sets these fields after the no-arg constructor has run, so none of
     * them may be used inside the constructor.
     */
    @Inject AnalyticsTracker _tracker;
    @Inject CollectionEvents _collectionEvents;
    @Inject ReferralMetrics _referralMetrics;
    @Inject SearchEvents _searchEvents;
    @Inject SettingsService _settingsService;

    @Inject
    public ArticleEvents() {
    }

    /**
     * The referral is recorded against the article element itself with SCROLL before the event is
     * built, so the event's referral map already holds this scroll.
     */
    public void trackScroll(CollectionElement articleCollectionElement) {
        _referralMetrics.setMetrics(articleCollectionElement, ReferralMetrics.GestureType.SCROLL);
        trackArticleEvent("ArticleScroll", articleCollectionElement, false);
    }

    /**
     * The referral comes from the parent element, not from the clicked article, and it is written
     * before trackArticleEvent reads it.
     */
    public void trackClick(CollectionElement articleCollectionElement, CollectionElement parentCollectionElement) {
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        trackArticleEvent("ArticleClick", articleCollectionElement, false);
    }

    /**
     * This is the only article path that goes through trackState, which passes along the page name
     * taken from the article or ad metrics.
     */
    public void trackView(CollectionElement collectionElement) {
        trackArticleEvent("ArticleView", collectionElement, true);
    }

    /**
     * The dwell time goes into MeteredMetrics and is sent with the preview. A null or non-Article
     * element fails the instanceof check and is only logged. The referral map is read as it stands
     * and is not updated here.
     */
    public void trackPreview(ContentElement element, double dwellTimeLength) {
        if (element instanceof Article) {
            ContentMetrics contentMetrics = new ContentMetrics();
            contentMetrics.setMetrics(element);

            MeteredMetrics meteredMetrics = new MeteredMetrics();
            meteredMetrics.setDwellTime(dwellTimeLength);

            // Ads use AdMetrics in place of ArticleMetrics; the other four maps are the same in
            // both branches.
            if (element.isAd()) {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(element);
                _tracker.trackAction(
                        "ArticlePreview",
                        adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        meteredMetrics.getMapForObject()
                );
            }
            else {
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(element);
                _tracker.trackAction(
                        "ArticlePreview",
                        articleMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        meteredMetrics.getMapForObject()
                );
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }

    /**
     * Unlike the other paths, a null element or non-Article content sends nothing and logs
     * nothing. AppMetrics carries the project id from settings, and no collection state data is
     * included.
     */
    public void trackSocialShare(CollectionElement collectionElement, String shareChannelName) {
        ContentElement<?> element = collectionElement != null ? collectionElement.getContentElement() : null;

        if (element instanceof Article) {
            ShareMetrics metrics = new ShareMetrics();
            metrics.setMetrics(shareChannelName);

            ArticleMetrics articleMetrics = new ArticleMetrics();
            articleMetrics.setMetrics(element);

            AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());

            _tracker.trackAction(
                "SocialShare",
                metrics.getMapForObject(),
                articleMetrics.getMapForObject(),
                _referralMetrics.getMapForObject(),
                appMetrics.getMapForObject()
            );
        }
    }

    public void trackImpression(CollectionElement articleCollectionElement) {
        trackArticleEvent("ArticleImpression", articleCollectionElement, false);
    }

    /**
     * isState chooses between trackState, which also sends the page name, and trackAction. The
     * search position is 1-based: an element at index 0 is reported as position 1, and index 4 as
     * 5.
     */
    private void trackArticleEvent(String eventType, CollectionElement articleCollectionElement, boolean isState) {
        ContentMetrics contentMetrics = new ContentMetrics();
        contentMetrics.setMetrics(articleCollectionElement);

        SearchMetrics searchMetrics = new SearchMetrics();
        searchMetrics.setData("term", _searchEvents.getSearchTerm());
        // getIndex() is read only for a non-null element, so a null element is logged below.
        if (articleCollectionElement != null) searchMetrics.setSearchPosition(articleCollectionElement.getIndex() + 1);

        ContentElement<?> element = articleCollectionElement != null ? articleCollectionElement.getContentElement() : null;

        if (element instanceof Article) {
            // pageName is replaced in both branches and is used only when isState is true.
            String pageName = "";
            Map<String, Object> metrics;

            if (element.isAd()) {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(element);
                pageName = adMetrics.getPageName();

                // In a search collection, the cached search content element is reset and the
                // collection state is switched to the search term before getStateData is read. If
                // these steps ran after the combine, the state that was sent would lack the
                // update.
                if (articleCollectionElement.getCollection().isSearch()) {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
                    metrics = AnalyticsTracker.combineMetrics(
                        adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        searchMetrics.getMapForObject()
                    );
                }
                else {
                    metrics = AnalyticsTracker.combineMetrics(
                        adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject()
                    );
                }
            }
            else {
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(element);
                pageName = articleMetrics.getPageName();

                // This is the same search handling as in the ad branch, with article metrics in
                // place of ad metrics.
                if (articleCollectionElement.getCollection().isSearch()) {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
                    metrics = AnalyticsTracker.combineMetrics(
                            articleMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(),
                            searchMetrics.getMapForObject()
                    );
                }
                else {
                    // Non-ad articles outside search send no search data.
                    metrics = AnalyticsTracker.combineMetrics(
                            articleMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject()
                    );
                }
            }

            // The metrics are combined once, so a state call and an action call carry identical
            // data.
            if (isState) _tracker.trackState(eventType, pageName, metrics);
            else _tracker.trackAction(eventType, metrics);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }
}
