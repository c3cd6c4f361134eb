/*
 * Builds a three-step sequence that brings one article's manifest XML and content to a usable
 * state. getItems returns the steps in a fixed order: download the manifest XML, parse it, then
 * download and parse the article's assets. Each step pairs a check against the article's stored
 * state with a submit method that asks the factory for an operation and starts it. Cancel, pause
 * and resume only log the article id and then defer to the parent list.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;

import java.io.IOException;

/**
 * An Operation that both DLs and Parses an Article
 */
public class ArticleDownloadAndParseOperationList extends OperationList {

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final OperationFactory _operationFactory;
    /**
     * When true, the last step reports no work, so a prefetch does only the manifest steps.
     */
    private final boolean _isPrefetch;
    private final String _articleId;

    public ArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch,
            OperationFactory operationFactory) {
        _collectionElement = collectionElement;
        _article = article;
        // The id is read once here, so the log lines in cancel, pause and resume use the value
        // captured at construction, while getThreadDescription asks the article again on each
        // call.
        _articleId = _article.getId();
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
        _operationFactory = operationFactory;
    }

    @Override
    protected OperationListItem[] getItems() {

        OperationListItem manifestDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // A pending upgrade forces a fresh download even when the manifest XML is already
                // marked downloaded.
                return _article.isUpgradePending()
                        || !_article.isDownloaded(Article.DownloadPart.MANIFEST_XML);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException,
                    DoubleStartException {
                // The collection is taken from the collection element, so that element must be
                // non-null when this step is submitted.
                final Operation<OperationProgress> operation = _operationFactory
                        .createManifestXmlDownload(_article, _collectionElement.getCollection());
                // The operation is started here and returned already running; every step in this
                // list follows this start-then-return pattern.
                operation.start();
                return operation;
            }
        };

        OperationListItem manifestParse = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Parsing is needed when an upgrade is pending, or when no manifest is held and
                // the article is not in the legacy folio format; a legacy article with no manifest
                // skips this step.
                return _article.isUpgradePending()
                        || (_article.getManifest() == null && !_article.isLegacyFolioFormat());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException {
                final Operation<OperationProgress> operation = _operationFactory
                        .createManifestXmlParse(_article);
                operation.start();
                return operation;
            }
        };

        OperationListItem articleDownloadAndParse = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // prefetching skips this step
                if (_isPrefetch) {
                    return false;
                }

                // Outside prefetch, the step runs if either part is missing; for example, assets
                // marked downloaded but isParsed false still trigger it, and only both being done
                // returns false.
                if (!_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS)
                        || !_article.isParsed()) {
                    return true;
                }
                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException,
                    DoubleStartException {
                final Operation<OperationProgress> operation = _operationFactory
                        .createArticleDownloadAndParse(_article, _progressListener);
                operation.start();
                return operation;
            }
        };

        // The array order is the step order: manifest download, manifest parse, then the article
        // download and parse.
        return new OperationListItem[] {
                manifestDownload, manifestParse, articleDownloadAndParse
        };
    }


    @Override
    public boolean cancel() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Cancelling article download and parse OperationList for article: %s",
                _articleId);
        // The result comes straight from the parent list; the log line is the only added
        // behaviour, and pause and resume below follow the same pattern.
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Pausing article download and parse OperationList for article: %s",
                _articleId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Resuming article download and parse OperationList for article: %s",
                _articleId);
        return super.resume();
    }

    @Override
    public String getThreadDescription() {
        // Names the work by the article id.
        return _article.getId();
    }
}
