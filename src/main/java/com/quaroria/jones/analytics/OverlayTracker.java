/*
 * Reports an overlay's start, stop and link clicks to AnalyticsTracker, each event carrying the
 * metric maps of the overlay, its article and a collection element. The constructor injects the
 * tracker first and then builds the three metrics objects once, and every later track call reuses
 * them. Start events also add an engagement map that tells autoplay from a user-initiated start.
 */
package com.quaroria.jones.analytics;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.metrics.ArticleMetrics;
import com.quaroria.jones.analytics.metrics.CollectionMetrics;
import com.quaroria.jones.analytics.metrics.OverlayMetrics;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;

import javax.inject.Inject;

public class OverlayTracker {

    /**
     * Set by the application graph's inject call in the constructor, so it stays null until that
     * call has run.
     */
    @Inject AnalyticsTracker _tracker;

    protected Overlay _overlay;
    protected Article _article;
    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;

    public OverlayTracker(Overlay overlay, Article article, CollectionElement firstCollectionElementAtArticleLoad) {
        // Must come before any track method is used, because it is what fills _tracker.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _overlay = overlay;
        _article = article;
        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        // The element is captured once here, so later events report this element rather than
        // whatever element is current when they fire.
        _collectionMetrics = new CollectionMetrics(firstCollectionElementAtArticleLoad);
    }

    public void trackView() {

    }

    public void trackStart(boolean autoPlayed) {

        // Both branches send the same event name and maps; only the engagement map differs.
        if ( autoPlayed )  {
            _tracker.trackAction("OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        } else {
            _tracker.trackAction("OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        }
    }

    public void trackStop() {
        _tracker.trackAction("OverlayStop",
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

    /**
     * URL and destination pass straight through, with the same three context maps that trackStop
     * sends.
     */
    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination destination) {
        _tracker.trackURLClick(url, destination,
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

}
