/*
 * Copies the article-level shared resources out of the article's parsed manifest JSON into the
 * article, then marks SHARED_RESOURCE_OBJECTS as downloaded and persists it. The flag check makes
 * later runs do nothing. The manifest JSON must already be loaded, because its
 * articleSharedResources map is read directly.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;

import java.util.ArrayList;

public class SetArticleSharedResourcesOperation extends Operation<OperationProgress> {

    private final Article _article;

    public SetArticleSharedResourcesOperation(Article article) {
        super(true);

        this._isCancelable = true;

        this._article = article;
    }

    @Override
    public void doWork() throws Throwable {
        if (!_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for article %s", _article.getId());
            // A new list is filled from the map's values, so the article holds its own list rather
            // than the map's view.
            _article.setArticleSharedResources(_key, new ArrayList<>(_article.getManifestJson().articleSharedResources.values()));
            _article.setDownloaded(_key, this, Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            // The download flag is persisted together with the shared resources, so the skip check
            // above still holds after a restart.
            _article.persist();
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for article %s", _article.getId());
        }
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
