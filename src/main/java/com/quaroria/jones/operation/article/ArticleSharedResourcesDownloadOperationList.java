/*
 * Builds a four-step sequence that prepares the shared resources an article uses. getItems
 * returns, in order, a manifest JSON download, its parse, a download of shared resources not yet
 * installed, and a step that records the article's shared resources. Each step checks the
 * article's stored state and, when work is needed, its submit method gets an operation from the
 * factory and starts it. The factory arrives by field injection, so it is null until the injector
 * has run, and no submit method may be called before then.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;

import java.util.Iterator;

import javax.inject.Inject;

public class ArticleSharedResourcesDownloadOperationList extends OperationList {
    /**
     * Filled by injection after construction, unlike the final fields the constructor sets.
     */
    @Inject
    OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    /**
     * When true, the shared resource download and the final record step report no work; the two
     * manifest JSON steps still run.
     */
    private final boolean _isPrefetch;

    public ArticleSharedResourcesDownloadOperationList(Article article,
                                                       CollectionElement collectionElement,
                                                       FileListDownloadOperation
                                                          .DownloadTaskProgressListener
                                                          progressListener, boolean isPrefetch) {
        _collectionElement = collectionElement;
        _article = article;
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {

        OperationListItem manifestJsonDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // A pending upgrade forces a fresh download; otherwise the step runs only while
                // the shared resource objects part is not marked downloaded.
                return _article.isUpgradePending()
                        || !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                final Operation<OperationProgress> op =
                        _operationFactory.createManifestJsonDownloadOperation(_article,
                                _collectionElement.getCollection());
                op.start();
                return op;
            }
        };

        // Parse again when the shared resource count no longer matches the article's
        OperationListItem manifestJsonParse = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // No parsed manifest JSON always means a parse; otherwise the counts decide, so
                // three shared resources in the manifest against two on the article triggers it,
                // while equal counts skip it.
                return _article.getManifestJson() == null
                        || (_article.getManifestJson().sharedResources.size() !=
                        _article.getArticleSharedResources().size());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException {
                final Operation<OperationProgress> op = _operationFactory
                        .createManifestJsonParseOperation(_article);
                op.start();
                return op;
            }
        };

        OperationListItem sharedResourceDownloads = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                boolean result = false;
                if (!_isPrefetch) {
                    // This reads the parsed manifest JSON directly, so outside prefetch it must be
                    // non-null by the time this check is called.
                    Iterator<ArticleSharedResource> iterator = _article.getManifestJson()
                            .articleSharedResources.values().iterator();
                    while (iterator.hasNext()) {
                        ArticleSharedResource articleSharedResource = iterator.next();
                        // One resource not installed is enough: the loop stops at the first one
                        // found, and an empty map leaves the result false.
                        if (!articleSharedResource.getSharedResource().isInstalled()) {
                            result = true;
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException {
                // The collection, article and progress listener go into a single operation; this
                // is the only step in the list given the listener.
                Operation<OperationProgress> op = _operationFactory
                        .createSharedResourcesDownloadOperationBucket
                                (_collectionElement.getCollection(), _article,
                                        _progressListener);
                op.start();
                return op;
            }
        };

        OperationListItem setArticleSharedResources = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                boolean result = false;
                if (!_isPrefetch) {
                    // Unlike the first step, this ignores a pending upgrade and looks only at the
                    // shared resource objects flag.
                    result = !_article.isDownloaded(Article.DownloadPart
                        .SHARED_RESOURCE_OBJECTS);
                }
                return result;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                final Operation<OperationProgress> op = _operationFactory
                        .createSetArticleSharedResourcesOperation(_article);
                op.start();
                return op;
            }
        };

        // The array order is the step order, so the shared resource check comes after the parse
        // step that produces the manifest JSON it reads.
        return new OperationListItem[] {
                manifestJsonDownload, manifestJsonParse, sharedResourceDownloads,
                setArticleSharedResources
        };
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

}
