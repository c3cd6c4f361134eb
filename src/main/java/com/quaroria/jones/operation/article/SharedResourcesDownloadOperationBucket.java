/*
 * Creates one download item for each shared resource listed in an article's parsed manifest. When
 * submitted, an item creates and starts a SharedResourceDownloadOperationList for its resource.
 * Items for resources that are already installed report that no work is needed. The success and
 * failure hooks do nothing, no initial progress is supplied, and the thread is labelled with the
 * article id.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.FileListDownloadProgress;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationBucket;
import com.quaroria.jones.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket {

	@Inject OperationFactory _operationFactory;

    private final Collection _collection;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourcesDownloadOperationBucket(Collection collection, Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener){
        _collection = collection;
        _article = article;
        _progressListener = progressListener;
    }

    @Override
    protected OperationBucketItem[] getItems() {

        List<OperationBucketItem> itemList =new ArrayList<>();
        // The article's manifest must already be parsed. An empty resource map gives an empty
        // array, and the item order follows the map's iteration order.
        for(final ArticleSharedResource articleSharedResource : _article.getManifestJson().articleSharedResources.values()){
            itemList.add(new OperationBucketItem(){
                @Override
                public boolean needsToPerformOperation(){
                    return !articleSharedResource.getSharedResource().isInstalled();
                }
                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception{
                    // The listener passed to this bucket's constructor is the one handed on, not
                    // the submitOperation parameter.
                    Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, articleSharedResource, _progressListener);
                    // The operation is started here, unlike the list's own steps, which resume
                    // operations obtained from getOrCreate.
                    op.start();
                    return op;
                }
            });
        }

        // The list is copied into an array of the same size to match the return type.
        OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
        for(int i=0; i<items.length; i++){
            items[i] = itemList.get(i);
        }

        return items;
    }

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress() {
		return null;
	}

	@Override
	protected void onOperationSuccess() {		
		//intentionally empty	
	}

	@Override
	protected void onOperationFailure() {
		//intentionally empty		
	}

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
