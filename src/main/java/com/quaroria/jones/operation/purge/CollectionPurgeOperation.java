/*
 * Removes a filtered collection's temporary and final directories while keeping its persisted
 * download state consistent. The collection is marked PURGE_IN_PROGRESS and saved, then the temp
 * root is deleted, interruption is checked, and the root is deleted. Success sets NOTHING. Any
 * Exception sets DOWNLOAD_INITIATED and is rethrown. A persist follows in both cases. Unlike the
 * article purge, no parsed flag is touched.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class CollectionPurgeOperation extends AbstractPurgeOperation {

    @Inject
    FileUtils _fileUtils;

    private long _bytesPurged = 0;
    private final FilteredCollection _collection;

    public CollectionPurgeOperation(FilteredCollection collection) {
        super(true /* isStateChanging */);
        _collection = collection;
    }

    @Override
    Purgeable getPurgeable() {
        return _collection;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());

        // Thrown here, an interruption leaves the collection's state exactly as it was, since
        // nothing has been set or saved yet.
        checkForInterruption();

        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        _collection.persist();

        // Wrap everything in a try-catch to update the downloaded status as needed.
        try {
            File tempRoot = _collection.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Assigned rather than added because it is the first count; e.g. 500 bytes here
                // and 2000 from the root give 2500, and with no temp root the total starts at 0.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            checkForInterruption();

            File destRoot = _collection.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        } catch (Exception e) {
            // If the purge was canceled or hit an exception, reset the download status.
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
            // Only Exception subclasses reach this reset; the finally block still persists
            // whatever state was set last.
            throw e;
        } finally {
            _collection.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }

}
