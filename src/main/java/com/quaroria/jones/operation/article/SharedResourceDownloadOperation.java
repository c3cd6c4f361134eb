/*
 * Downloads every file listed in a shared resource's manifest JSON, through the
 * FileListDownloadOperation machinery, into a temp root and then the final root. startDownloads
 * walks the resources in priority order, starts one download per resource and remembers each
 * resource under its relative source path. getOperationProgress uses that map to sum the expected
 * bytes of the pending tasks. On success the JSON_RESOURCES part is marked downloaded and
 * persisted. The operation can be neither paused nor cancelled.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.FileListDownloadProgress;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.utils.NameValuePair;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class SharedResourceDownloadOperation extends FileListDownloadOperation {

    /**
     * Maps a relative source path to its manifest resource; it is filled in startDownloads and
     * read in getOperationProgress.
     */
    private final Map<String, Resource> _validResources = new HashMap<String, Resource>();
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;

    public SharedResourceDownloadOperation(SharedResource sharedResource, DownloadTaskProgressListener daemonProgressListener,
                                           DpsDownloadManager dpsDownloadManager, BackgroundExecutor backgroundExecutor,
                                           ThreadUtils threadUtils, SettingsService settingsService) throws IOException {
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), daemonProgressListener, dpsDownloadManager, threadUtils, backgroundExecutor, settingsService);
        // Both flags are set to false after the superclass constructor runs, so this operation
        // cannot be paused or cancelled.
        this._isPausable = false;
        this._isCancelable = false;

        this._sharedResource = sharedResource;
        this._sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);

        String sharedResourceRoot = _sharedResource.getManifestJsonHref();
        Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();

        if (resources != null) {
            List<NameValuePair> headers = new ArrayList<NameValuePair>();
            // The queue orders resources by Resource's natural ordering, and poll() returns them
            // highest priority first, until the queue is empty.
            PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
            for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
                String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
                // Keeps the href after the first (root length - 1) characters. For example, root
                // sr/abc/ (7 characters) and href sr/abc/img/a.png give /img/a.png, keeping the
                // leading slash.
                String source = resource.href.substring(sharedResourceRoot.length() - 1);
                _validResources.put(source, resource);
                // All downloads share the same empty header list, and each is checked against the
                // resource's md5.
                prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), source, resource.md5, headers, true);
            }
        }
    }

    @Override
    protected boolean shouldDownload(String source) {
        // No file is filtered out; every listed resource is downloaded.
        return true;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
        super.doWork();
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        // The flag is set in memory first; if persisting it fails, the error is only logged and
        // the operation still counts as successful.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Sums the manifest lengths of the resources still pending. For example, two pending tasks
        // of 100 and 250 bytes give a maximum of 350.
        int maxProgress = 0;

        for (DpsDownloadTask task : pendingDownloads.values()) {
            String source = _taskToSourceMap.get(task);
            if (source != null) {
                Resource resource = _validResources.get(source);
                if (resource != null) {
                    // A task whose source has no entry in the map is left out of the total and
                    // logged instead.
                    maxProgress += resource.length;
                } else {
                    DpsLog.w(DpsLogCategory.SHARED_RESOURCE,
                             "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                }
            }
        }
        return new FileListDownloadProgress(maxProgress);
    }

    @Override
    public String getThreadDescription() {
        return _sharedResourceId;
    }
}
