/*
 * Updates one article within its collection as an ordered list of up to four refresh steps:
 * article metadata, collection entitlements, article product ids, then article entitlements. The
 * OperationList base receives these steps from getItems. Each step decides through the injected
 * ArticleViewUtils whether it has to run, and if so submits the matching refresh operation on the
 * article or collection. The injected field must be set before getItems' items are queried,
 * because every check reads it.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * A ArticleUpdateOperationList is responsible for coordinating the update of the all the meta
 * information of an Article
 */
public class ArticleUpdateOperationList extends OperationList {

    /**
     * Set by the inject adapter, not by the constructor, so it is null until injection has
     * happened.
     */
    @Inject ArticleViewUtils _articleViewUtils;

    /**
     * These are fixed at construction and shared by all four items, so every step targets the same
     * article and collection.
     */
    private final Collection _collection;
    private final Article    _article;

    public ArticleUpdateOperationList(Article article, Collection collection) {
        _collection = collection;
        _article = article;
    }

    @Override
    protected OperationList.OperationListItem[] getItems() {
        final OperationListItem articleRefresh = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Metadata is refreshed only when ArticleViewUtils reports that this article needs
                // it.
                return _articleViewUtils.needsRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                                                                         FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Updating article metadata for %s",
                         _article.getId());
                return _article.refresh();
            }
        };

        final OperationListItem refreshCollectionEntitlements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // This check takes both the collection and the article, whereas the last two items
                // check each of them separately.
                return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, _article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                                                                         FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Synchronously updating collection entitlements for %s",
                         _collection.getId());
                return _collection.refreshEntitlements();
            }
        };

        final OperationListItem refreshArticleProductIds = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Both must need an entitlement refresh; for example, a collection that needs one
                // paired with an article that does not causes this step to be skipped.
                return _articleViewUtils.needsEntitlementRefresh(_collection) &&
                       _articleViewUtils.needsEntitlementRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                                                                         FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Synchronously updating article product ids for %s",
                         _article.getId());
                return _article.refreshProductIds();
            }

            // Only this item overrides isFailureTerminal, returning false; the other three keep
            // the base behaviour.
            @Override
            public boolean isFailureTerminal() {
                return false;
            }
        };

        final OperationListItem refreshArticleEntitlements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // This is the same condition as the product-id item, so both steps are gated by
                // the same pair of checks.
                return _articleViewUtils.needsEntitlementRefresh(_collection) &&
                       _articleViewUtils.needsEntitlementRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                                                                         FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Synchronously updating article entitlements for %s",
                         _article.getId());
                return _article.refreshEntitlements();
            }
        };

        // Array order sets the step order, so product ids come before article entitlements and
        // metadata comes first.
        return new OperationListItem[] { articleRefresh,
                                         refreshCollectionEntitlements,
                                         refreshArticleProductIds,
                                         refreshArticleEntitlements };
    }

    @Override
    public String getThreadDescription() {
        // The article id identifies the work this list does.
        return _article.getId();
    }
}
