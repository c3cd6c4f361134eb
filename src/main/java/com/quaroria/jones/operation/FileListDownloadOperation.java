/*
 * Runs as an operation that downloads a set of files in parallel and finishes only when each file
 * has succeeded or failed. A subclass starts the files from startDownloads, and each file is
 * registered in the pending set before it starts. The download manager's callbacks remove it from
 * that set and record any failure, while doWork sleeps on the operation's monitor until the set is
 * empty or a failure appears. Byte counts from the callbacks feed the operation's progress, pause
 * and resume go to the pending downloads, and cleanUp cancels whatever is left.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.downloadmanager.DpsDownloadTaskStatus;
import com.quaroria.jones.downloadmanager.IDpsDownloadTaskResponse;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.utils.NameValuePair;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Downloads a list of files through the {@link DpsDownloadManager}, each into a temp file and then
 * into place. Subclasses start the files in {@link #startDownloads()}; doWork then waits for all of
 * them, and fails with the first file that fails. Pausing and cancelling pass on to the downloads.
 */
public abstract class FileListDownloadOperation extends Operation<OperationProgress> {

    /**
     * Told of the bytes downloaded so far for each file of an operation.
     */
    public interface DownloadTaskProgressListener {
        void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long bytesDownloaded);
    }

    /**
     * Told when the disk is full, and asked to recount the purgeable's size after every run,
     * whatever its outcome.
     */
    @Inject PurgeManager _purgeManager;

    protected final SettingsService _settingsService;
    /** The file name (source) each download was started with. */
    protected final Map<DpsDownloadTask, String> _taskToSourceMap = new ConcurrentHashMap<DpsDownloadTask, String>();

    private final File _tempRoot;
    private final File _root;
    private final DownloadTaskProgressListener _progressListener;
    private final DpsDownloadManager _downloadManager;

    // Guarded by this operation's monitor.
    private final HashMap<File, DpsDownloadTask> _downloads = new HashMap<File, DpsDownloadTask>();
    /**
     * Tasks not yet reported as succeeded or failed; doWork finishes when this is empty, and
     * cleanUp empties it.
     */
    private final Set<DpsDownloadTask> _pendingTasks = new HashSet<DpsDownloadTask>();
    /**
     * Latest byte count per task, summed by reportProgress.
     */
    private final Map<DpsDownloadTask, Long> _bytesDownloaded = new HashMap<DpsDownloadTask, Long>();
    /**
     * Only the first failure is kept, and doWork rethrows it.
     */
    private Throwable _downloadFailure = null;

    /**
     * threadUtils and backgroundExecutor are not kept: the operation's injected ones serve.
     */
    protected FileListDownloadOperation(boolean isStateChanging, File tempRoot, File root,
                                        DownloadTaskProgressListener progressListener,
                                        DpsDownloadManager downloadManager, ThreadUtils threadUtils,
                                        BackgroundExecutor backgroundExecutor,
                                        SettingsService settingsService) throws IOException {
        super(isStateChanging);
        // Pausable and cancelable, so pause, resume and cleanUp can pass those requests on to the
        // downloads.
        _isPausable = true;
        _isCancelable = true;
        _tempRoot = tempRoot;
        _root = root;
        _progressListener = progressListener;
        _downloadManager = downloadManager;
        _settingsService = settingsService;
    }

    /** Starts the downloads of this operation, through prepareAndStartDownload. */
    protected abstract void startDownloads() throws Exception;

    /** Whether a file named in a manifest is to be downloaded. */
    protected abstract boolean shouldDownload(String fileName);

    /** The object whose files this operation downloads. */
    protected abstract Purgeable getPurgeable();

    /** The progress to report for the given downloads (file to task), or null for none. */
    protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads);

    protected abstract void onOperationSuccess() throws Throwable;

    protected abstract void onOperationFailure();

    /** Called on a download thread when a file is in place, before the operation is told. */
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
    }

    /**
     * Downloads href, resolved against baseUrl as delivery hrefs are, to the same relative path
     * under the roots, unless {@link #shouldDownload(String)} refuses it (then null).
     */
    protected DpsDownloadTask prepareAndStartDownload(String baseUrl, String href, String md5, boolean allowInBackground)
            throws IOException {
        if (!shouldDownload(href)) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "%s: not downloading %s", this, href);
            return null;
        }
        // The settings service builds the delivery URL; the same href names both the temp file and
        // the destination, and no headers are sent.
        return prepareAndStartDownload(_settingsService.createDeliveryUrl(baseUrl, href), _tempRoot, _root, href, md5, null,
                allowInBackground);
    }

    /**
     * Downloads url to root/fileName by way of tempRoot/fileName and starts the download. The md5,
     * if not null, is the file's MD5 in hex. Every caller allows downloads in the background.
     */
    protected DpsDownloadTask prepareAndStartDownload(String url, File tempRoot, File root, String fileName, String md5,
                                                      List<NameValuePair> headers, boolean allowInBackground)
            throws IOException {
        File tempFile = new File(tempRoot, fileName);
        File destinationFile = new File(root, fileName);
        // Both files use the same relative name, so tempRoot/a/b.jpg ends up as root/a/b.jpg.
        DpsDownloadTask task = _downloadManager.createDownload(new URL(url), tempFile, destinationFile, md5, headers, _taskResponse);
        if (task == null) {
            throw new IOException("Could not create the download of " + url);
        }
        // Recorded before task.start(), so a download that ends at once still finds itself in
        // _pendingTasks and its callback wakes doWork instead of being ignored.
        _taskToSourceMap.put(task, fileName);
        synchronized (this) {
            _downloads.put(destinationFile, task);
            _pendingTasks.add(task);
        }
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s: downloading %s to %s", this, url, destinationFile);
        task.start();
        return task;
    }

    @Override
    public void doWork() throws Throwable {
        try {
            checkForInterruption();
            // Downloads may finish while startDownloads is still adding more, and the pending set
            // already holds each one that has started.
            startDownloads();

            HashMap<File, DpsDownloadTask> downloads;
            synchronized (this) {
                // A copy taken under the monitor, so the subclass builds its progress without
                // holding it.
                downloads = new HashMap<File, DpsDownloadTask>(_downloads);
            }
            OperationProgress progress = getOperationProgress(downloads);
            if (progress != null) {
                updateProgress(progress);
                reportProgress();
            }

            synchronized (this) {
                // wait releases the monitor, which lets onTaskDone remove tasks and call
                // notifyAll. The loop then checks again in order: interruption, then failure, then
                // whether anything is still pending.
                while (true) {
                    // Waits here while paused; throws when cancelled.
                    checkForInterruption();
                    if (_downloadFailure != null) {
                        throw _downloadFailure;
                    }
                    if (_pendingTasks.isEmpty()) {
                        break;
                    }
                    wait();
                }
            }
            onOperationSuccess();
        } catch (CancellationException e) {
            // A cancel skips onOperationFailure but still reaches the purge size update below, as
            // every outcome does.
            throw e;
        } catch (Throwable t) {
            // Any other exception, whether from startDownloads, a download or onOperationSuccess,
            // runs onOperationFailure before it is rethrown.
            onOperationFailure();
            throw t;
        } finally {
            Purgeable purgeable = getPurgeable();
            if (purgeable != null) {
                _purgeManager.updatePurgeableSize(purgeable);
            }
        }
    }

    @Override
    public boolean pause() {
        boolean paused = super.pause();
        if (paused) {
            // Uses a copy of the pending set, so the tasks are paused without holding the monitor;
            // finished tasks are left alone.
            for (DpsDownloadTask task : getPendingTasks()) {
                task.pause();
            }
        }
        return paused;
    }

    @Override
    public boolean resume() {
        boolean resumed = super.resume();
        if (resumed) {
            for (DpsDownloadTask task : getPendingTasks()) {
                task.resume();
            }
        }
        return resumed;
    }

    /**
     * Cancels the downloads still running, on failure and on cancel.
     */
    @Override
    protected void cleanUp() {
        List<DpsDownloadTask> tasks;
        synchronized (this) {
            // Emptying the set first makes onTaskDone ignore these tasks if they report back
            // later, so they are released only here.
            tasks = new ArrayList<DpsDownloadTask>(_pendingTasks);
            _pendingTasks.clear();
        }
        for (DpsDownloadTask task : tasks) {
            task.cancel();
            task.release();
        }
    }

    private synchronized List<DpsDownloadTask> getPendingTasks() {
        return new ArrayList<DpsDownloadTask>(_pendingTasks);
    }

    /** Sets the operation's progress to the bytes downloaded so far and reports it. */
    private void reportProgress() {
        OperationProgress progress = getProgress();
        // Only FileListDownloadProgress holds a byte count; with tasks at 100 and 250 bytes it is
        // set to 350.
        if (progress instanceof FileListDownloadProgress) {
            long total = 0;
            synchronized (this) {
                for (Long bytes : _bytesDownloaded.values()) {
                    total += bytes;
                }
            }
            ((FileListDownloadProgress) progress).setCurrentProgress(total);
            updateProgress(progress);
        }
    }

    private final IDpsDownloadTaskResponse _taskResponse = new IDpsDownloadTaskResponse() {
        @Override
        public void onTaskStarted(DpsDownloadTask task) {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s: started %s", FileListDownloadOperation.this, task.getDownloadToFile());
        }

        @Override
        public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal) {
            synchronized (FileListDownloadOperation.this) {
                // Replaces the task's previous count, since bytesDownloaded is that file's total
                // so far.
                _bytesDownloaded.put(task, bytesDownloaded);
            }
            reportProgress();
            if (_progressListener != null) {
                _progressListener.onTaskProgressChanged(FileListDownloadOperation.this, task.getDownloadToFile(), bytesDownloaded);
            }
        }

        @Override
        public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable throwable) {
            // Paused and cancelled downloads were paused or cancelled by this operation.
            if (status != DpsDownloadTaskStatus.SUCCEEDED && status != DpsDownloadTaskStatus.FAILED) {
                return;
            }
            Throwable failure = null;
            if (status == DpsDownloadTaskStatus.SUCCEEDED) {
                try {
                    // A runtime exception from the subclass hook turns a finished download into
                    // the operation's failure.
                    onDownloadTaskSuccess(task);
                } catch (RuntimeException e) {
                    failure = e;
                }
            } else {
                // A failure with no throwable still gets an exception, so doWork has something to
                // rethrow.
                failure = (throwable != null) ? throwable : new IOException("Download failed: " + task.getDownloadToFile());
                DpsLog.w(DpsLogCategory.DOWNLOAD, failure, "%s: download of %s failed", FileListDownloadOperation.this, task.getDownloadToFile());
                // A full disk (ENOSPC) has the purge manager free space.
                if (String.valueOf(failure.getMessage()).contains("No space left on device")) {
                    _purgeManager.onDiskFullFailure();
                }
            }
            synchronized (FileListDownloadOperation.this) {
                // A task already removed, by cleanUp or by an earlier report, is not released
                // again here.
                if (!_pendingTasks.remove(task)) {
                    return;
                }
                if (failure != null && _downloadFailure == null) {
                    _downloadFailure = failure;
                }
                // Wakes doWork's wait after every finished task, not only the last, so it can stop
                // early at a failure.
                FileListDownloadOperation.this.notifyAll();
            }
            // Released outside the monitor, after the task has left the pending set.
            task.release();
        }
    };
}
