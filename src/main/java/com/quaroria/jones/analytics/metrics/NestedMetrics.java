/*
 * Holds the name and title of a collection nested inside another, stored under "dps.nest." keys.
 */
package com.quaroria.jones.analytics.metrics;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {

    public NestedMetrics() {
    }

    public void setMetrics(CollectionElement collectionElement) {
        // The map is cleared first, so a null element or non-Collection content leaves it empty
        // rather than keeping the previous collection's values.
        clearMetrics();
        ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement() : null;
        // The collection read here is the element's content, not its parent from getCollection.
        if (contentElement instanceof Collection) {
            Collection collection = (Collection)contentElement;
            setData("name", collection.getName());
            setData("title", collection.getTitle());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.nest.";
    }
}
