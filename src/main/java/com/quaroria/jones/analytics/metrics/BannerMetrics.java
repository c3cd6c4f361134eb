/*
 * Records a banner's name, title, tap action and web link under "dps.ban." keys. The
 * CollectionElement overload unwraps its content and hands a Banner to the Banner overload, which
 * does the clearing and filling.
 */
package com.quaroria.jones.analytics.metrics;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement() : null;
        // When the element is missing or not a Banner, nothing is cleared, so metrics from the
        // last banner remain.
        if (contentElement instanceof Banner) {
            setMetrics((Banner)contentElement);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(Banner banner) {
        clearMetrics();
        if (banner != null) {
            setData("name", banner.getName());
            setData("title", banner.getTitle());
            setData("tapAction", banner.getTapAction());
            setData("webLinkUrl", banner.getWebLinkUrl());
            // Both flags are stored as the string "false", not as booleans.
            setData("isVideo", "false");
            setData("autoplay", "false");
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.ban.";
    }
}
