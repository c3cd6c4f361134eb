/*
 * Stores an article's department, access state, hidden flag, short title and importance under
 * "dps.cont." keys; the CollectionElement overload unwraps its content, and both overloads share
 * one initializer.
 */
package com.quaroria.jones.analytics.metrics;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics {

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement ce = collectionElement != null ? collectionElement.getContentElement() : null;
        initializeWithContentElement(ce);
    }

    public void setMetrics(ContentElement contentElement) {
        initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement) {
        // Null or non-Article content only logs, and prior values stay because the map is cleared
        // only inside this branch.
        if (contentElement instanceof Article) {
            Article article = (Article)contentElement;
            clearMetrics();
            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            // Whatever hideFromBrowsePage returns is stored as is; a null from any of these
            // getters simply leaves its key absent.
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
            setData("importance", article.getImportance());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.cont.";
    }
}
