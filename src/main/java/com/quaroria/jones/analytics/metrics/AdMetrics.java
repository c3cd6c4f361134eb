/*
 * Fills an ad's analytics map from an Article, storing its name, title, type, advertiser and
 * category under keys that begin with "dps.ad.".
 */
package com.quaroria.jones.analytics.metrics;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics {
    public void setMetrics(ContentElement contentElement) {
        initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement) {
        // Any other element, including null, only logs, and entries from an earlier ad stay in
        // place because the map is cleared only on the Article branch.
        if (contentElement instanceof Article) {
            Article ad = (Article)contentElement;
            clearMetrics();
            setData("name", ad.getName());
            setData("title", ad.getTitle());
            setData("type", ad.getType());
            setData("advertiser", ad.getAdvertiser());
            setData("category", ad.getCategory());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.ad.";
    }
}
