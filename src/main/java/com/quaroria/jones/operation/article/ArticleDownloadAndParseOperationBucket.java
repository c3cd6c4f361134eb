/*
 * Groups two units of work for one article into an OperationBucket. The first unit downloads and
 * parses the article. The second downloads its shared resources. Each item reports whether its
 * work is still needed, based on the article's installed, parsed and downloaded flags. When asked,
 * an item has the injected OperationFactory build the operation, starts it and returns it. The
 * collection element and prefetch flag are passed unchanged to both factory calls, and the success
 * and failure hooks do nothing.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.FileListDownloadProgress;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationBucket;
import com.quaroria.jones.operation.OperationFactory;

import javax.inject.Inject;

/**
 * An OperationBucket that downloads and parses an article and downloads its shared resources.
 */
public class ArticleDownloadAndParseOperationBucket extends OperationBucket {
    /**
     * Injected after construction, so getItems can be called only once injection has run.
     */
    @Inject
    OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final boolean _isPrefetch;

    public ArticleDownloadAndParseOperationBucket(CollectionElement collectionElement, Article article, boolean isPrefetch) {
        _collectionElement = collectionElement;
        _article = article;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        final OperationBucketItem articleDownloadAndParse = new OperationBucketItem(){
            @Override
            public boolean needsToPerformOperation() {
                // The work is needed if either check fails. An installed article that is not yet
                // parsed still gets the full download-and-parse operation.
                return !_article.isInstalled(false) || !_article.isParsed();
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                final Operation op = _operationFactory.createArticleDownloadAndParseOperationList(_article, _collectionElement, listener, _isPrefetch);
                // The operation is started before it is returned, so the caller receives work that
                // is already running.
                op.start();
                return op;
            }
        };

        final OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem(){
            @Override
            public boolean needsToPerformOperation() {
                // Depends only on the shared-resource download flag, separately from the parse
                // state that the first item checks.
                return !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                final Operation op = _operationFactory.createArticleSharedResourcesDownloadOperationList(_article, _collectionElement, listener, _isPrefetch);
                op.start();
                return op;
            }
        };

        // Listed with the article item first and the shared-resource item second.
        OperationBucketItem[] items = {
                articleDownloadAndParse,
                sharedResourceDownloadAndParse
        };

        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Supplies no initial progress value for this bucket.
        return null;
    }

    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }

    @Override
    public String getThreadDescription() {
        // Uses the article id, the same value the article operation reports as its thread
        // description.
        return _article.getId();
    }
}
