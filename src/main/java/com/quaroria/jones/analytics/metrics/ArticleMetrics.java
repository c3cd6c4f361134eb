/*
 * Holds an article's name, title and author under "dps.article." keys, filled either by the
 * Article constructor or later through setMetrics; the no-argument constructor leaves the map
 * empty.
 */
package com.quaroria.jones.analytics.metrics;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics {

    public ArticleMetrics(){
    }

    public ArticleMetrics(Article article) {
        setMetrics(article);
    }

    public void setMetrics(ContentElement contentElement) {
        initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement) {
        // A non-Article or null input only logs and keeps the previous entries, since the map is
        // cleared only before a successful refill.
        if (contentElement instanceof Article) {
            clearMetrics();
            Article article = (Article)contentElement;
            setData("name",article.getName());
            setData("title",article.getTitle());
            setData("author",article.getAuthor());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.article.";
    }
}
