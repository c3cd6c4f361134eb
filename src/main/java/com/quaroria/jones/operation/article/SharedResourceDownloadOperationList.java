/*
 * Builds the three-step pipeline that brings one shared resource of an article onto the device:
 * fetch its manifest JSON, parse it, then download the resources. Each step is an
 * OperationListItem whose needsToPerformOperation reads the SharedResource's own state, so a step
 * already done reports that it is not needed. The items are returned in dependency order, because
 * parsing reads manifest.json from the resource root, which is where the first step puts it. Each
 * step's operation comes from a getOrCreate method on the SharedResource and is resumed before
 * being returned.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList {

    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    /**
     * Only the article and shared resource are kept from the join. The collection is used by the
     * JSON download step and the listener by the resource download step.
     */
    public SharedResourceDownloadOperationList(Collection collection, ArticleSharedResource articleSharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener){
        _collection = collection;
        _article = articleSharedResource.getArticle();
        _sharedResource = articleSharedResource.getSharedResource();
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems() {

        OperationListItem jsonDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception{
                // The operation comes from a getOrCreate call on the SharedResource, so the same
                // instance may already exist; it is resumed before being handed back.
                Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _article);
                op.resume();
                return op;
            }
        };

        OperationListItem jsonParse = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // A null manifest means nothing has been parsed yet; the parse operation applies
                // the same null check itself.
                return (_sharedResource.getManifestJson() == null);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception{
                Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                op.resume();
                return op;
            }
        };

        OperationListItem primaryDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // This step's completion is tracked separately from the JSON step, under the
                // JSON_RESOURCES part.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception{
                Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
                op.resume();
                return op;
            }
        };

        return new OperationListItem[]{
            jsonDownload,
            jsonParse,
            primaryDownload
        };
    }
}
