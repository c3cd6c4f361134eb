/*
 * Describes the work needed to pin a filtered collection as two bucket items: a browse-page
 * download, which reports it needs to run only while the collection says that part is not
 * downloaded, and an article download, which always reports it needs to run. Both items build
 * their operation through the injected OperationFactory and start it before returning it. Only the
 * article operation's progress signal is routed into the bucket's updateProgress. The factory
 * field is filled by the generated members injector, so it must be injected before any item is
 * submitted.
 */
package com.quaroria.jones.operation.collection;

import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.FileListDownloadProgress;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationBucket;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket {

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;

    /**
     * Package-private so the generated injector can assign it directly; it stays null until
     * injection runs.
     */
    @Inject
    OperationFactory _operationFactory;

    public CollectionElementsDownloadOperationBucket(CollectionElement element,
                                                     FilteredCollection collection) {
        _collectionElement = element;
        _collection = collection;
    }

    @Override
    protected OperationBucketItem[] getItems() {

        // Returned first in the items array, ahead of the article download.
        OperationBucketItem downloadBrowsePage = new OperationBucketItem() {

            @Override
            public boolean needsToPerformOperation() {
                return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception {
                // Submitting starts the operation right away and hands the running operation back;
                // the progress listener argument is not used.
                Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
                op.start();
                return op;
            }
        };

        OperationBucketItem downloadArticles = new OperationBucketItem() {

            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception {
                Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
                // The handler is attached before start, so progress dispatched from the very
                // beginning of the work reaches the bucket.
                op.getProgressSignal().add(_progressHandler);
                op.start();
                return op;
            }

        };

        OperationBucketItem[] items = { downloadBrowsePage, downloadArticles };
        return items;
    }

    /**
     * Casts each dispatched operation's progress to OperationProgress; a progress object of any
     * other type would raise a ClassCastException here.
     */
    private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>() {

        @Override
        public void onDispatch(Operation op) {
            updateProgress((OperationProgress)op.getProgress());
        }
    };

    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }

    @Override
    public String getThreadDescription() {
        // The collection's id doubles as the description of the thread doing the work.
        return _collection.getId();
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        return null;
    }
}
