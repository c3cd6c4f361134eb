/*
 * Deletes a shared resource's temporary and final directories and records the outcome in its
 * persisted download state. The resource is marked PURGE_IN_PROGRESS and saved before any
 * deletion. The temp root is removed, interruption is checked, and then the root is removed.
 * Success sets NOTHING. Any Exception sets DOWNLOAD_INITIATED and is rethrown. The resource is
 * persisted on both paths.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation {

    @Inject
    FileUtils _fileUtils;

    private long _bytesPurged = 0;
    private final SharedResource _sharedResource;

    public SharedResourcePurgeOperation(SharedResource sharedResource) {
        super(true /* isStateChanging */);
        _sharedResource = sharedResource;
    }

    @Override
    Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());

        // An interruption at this point throws before any state is set, so nothing is reset or
        // persisted.
        checkForInterruption();

        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        _sharedResource.persist();

        // Wrap everything in a try-catch to update the downloaded status as needed.
        try {
            File tempRoot = _sharedResource.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // The first count is assigned, not added: 100 bytes here plus 900 from the root
                // totals 1000; a missing temp root leaves 0 before the root's count is added.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // An interruption here comes after the temp root is gone, yet the catch still sets
            // DOWNLOAD_INITIATED and the finally block persists it.
            checkForInterruption();

            File destRoot = _sharedResource.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        } catch (Exception e) {
            // If the purge was canceled or hit an exception, reset the download status.
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        } finally {
            _sharedResource.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }

}
