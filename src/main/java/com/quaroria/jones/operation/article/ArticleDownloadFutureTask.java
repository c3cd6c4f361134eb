/*
 * Wraps an article download request in a FutureTask whose callable resumes the request's
 * operation, blocks until it completes, and returns that same operation as the task's result. The
 * private constructor makes create the only way to build one, and clone calls create on the same
 * request, which yields a new task that has not yet run, as a FutureTask completes only once.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements
        Cloneable {

    public static enum DownloadTaskType {
        ARTICLE
    }

    public final ArticleDownloadRequest request;

    private ArticleDownloadFutureTask(ArticleDownloadRequest request,
            Callable<Operation<OperationProgress>> callable) {

        super(callable);
        this.request = request;
    }

    @Override
    public String toString() {
        // Prints as, for example, [article:A, articleIndex:3.2, type:ARTICLE], where 3 is the
        // element's chunk id and 2 the viewable index.
        return "[article:" + this.request.article.getId() + ", articleIndex:"
                + this.request.collectionElement.getChunkId() + "." + this.request.viewableIndex
                + ", type:" + this.request.type
                + "]";
    }

    public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
        Callable<Operation<OperationProgress>> callable =
                new Callable<Operation<OperationProgress>>() {
                    @Override
                    public Operation<OperationProgress> call() throws Exception {
                        try {
                            request.operation.resume();
                            // If the wait is interrupted, the catch ends the wait and the
                            // operation is still returned, so the future's result can be an
                            // operation that has not finished.
                            request.operation.waitForCompletion();
                        } catch (InterruptedException e) {
                            // Do nothing with this currently...
                        }
                        return request.operation;
                    }
                };
        return new ArticleDownloadFutureTask(request, callable);
    }

    @Override
    public ArticleDownloadFutureTask clone() {
        return create(this.request);
    }
}
