/*
 * Runs an update of an article when one is needed, then its download and parse, as a two-step
 * sequence. getItems returns the update step first and the download step second; each checks the
 * article's state and, when work is needed, gets an operation from the injected factory and starts
 * it. Both injected fields are null until injection has run, so the checks and submit methods
 * depend on it having happened first.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Composite Operation that updates an article (if necessary), and then downloads it
 */
public class ArticleUpdateAndDownloadOperationList extends OperationList {

    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    OperationFactory _operationFactory;

    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final boolean _isPrefetch;

    public ArticleUpdateAndDownloadOperationList(Collection collection,
                                                 CollectionElement collectionElement,
                                                 Article article, boolean isPrefetch) {
        _collection = collection;
        _collectionElement = collectionElement;
        _article = article;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem articleUpdate = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A shell article always gets the update step; otherwise the view utilities decide
                // from the article and its collection.
                return _article.isShell() ||
                        _articleViewUtils.needsUpdateOperation(_article, _collection);
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws DoubleStartException, FileNotFoundException {
                Operation<OperationProgress> op = _operationFactory
                        .createArticleUpdateOperationList(_article, _collection);
                op.start();
                return op;
            }
        };

        OperationListItem articleDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Work is needed when the article is not installed or not parsed, and during
                // prefetch it must also be entitled. For example, an uninstalled article without
                // entitlement is skipped in a prefetch but downloaded outside one.
                return (!_article.isInstalled(true) || !_article.isParsed()) &&
                        (!_isPrefetch || _article.isEntitled());
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws DoubleStartException, FileNotFoundException {
                final Operation<OperationProgress> operation = _operationFactory
                        .createArticleDownloadAndParseOperationBucket(_article, _collectionElement
                                , _isPrefetch);
                operation.start();
                return operation;
            }
        };

        // The update step is listed before the download step, and the download check reads the
        // article's installed and parsed state when it is called rather than at construction.
        return new OperationListItem[] {
                articleUpdate, articleDownload
        };
    }
}
