/*
 * Holds what one article download needs: its type, the owning collection element, the article, the
 * viewable index and the operation to run. All fields but the index and the handler are final and
 * set in the constructor.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.signal.Signal;

class ArticleDownloadRequest {
    public final ArticleDownloadFutureTask.DownloadTaskType type;
    public final CollectionElement collectionElement; // collection entry the article belongs to
    public final Article article; // the target article for the downloading viewable
    /**
     * Can be set only once through setStateChangedHandler; a second call with a handler already
     * present throws.
     */
    private Signal.Handler<Operation<OperationProgress>>
            stateChangedHandler;
    public final Operation<OperationProgress> operation;

    /**
     * Volatile and not final, so it can change after construction and other threads, such as one
     * building the task's toString, see the latest value.
     */
    public volatile int viewableIndex;

    public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type,
                                  CollectionElement collectionElement,
                                  Article article,
                                  int viewableIndex,
                                  Operation<OperationProgress> operation) {
        this.type = type;
        this.collectionElement = collectionElement;
        this.article = article;
        this.viewableIndex = viewableIndex;
        this.operation = operation;
    }

    public void setStateChangedHandler(
            Signal.Handler<Operation<OperationProgress>>
                    stateChangedHandler) {
        if (this.stateChangedHandler != null) {
            // A null argument leaves the field unset, so a later non-null call still succeeds.
            throw new IllegalStateException("Only set the state changed handler once");
        }
        this.stateChangedHandler = stateChangedHandler;
    }
}
