/*
 * Hands out download tasks and runs their work on a shared thread pool. createDownload checks its
 * inputs, finds or creates one DpsDownloadRunnable per destination path, and wraps it in a new
 * DpsDownloadTask with the caller's response. The package-private methods submit a runnable,
 * cancel its future, or also forget it, so a later request for that path builds a new runnable.
 * Map changes and pool calls are made while holding this object's monitor.
 */
package com.quaroria.jones.downloadmanager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager {

    private final BlockingQueue<Runnable> _downloadWorkQueue;
    private final ThreadPoolExecutor _downloadThreadPool;
    /**
     * Keyed by the destination path string; an entry stays until cancelTaskRunnable removes it, so
     * tasks for the same destination share one runnable.
     */
    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;
    // Thread pool keep-alive time
    private static final int KEEP_ALIVE_TIME = 0;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
    @Inject
    DpsDownloadRunnableFactory _downloadRunnableFactory;
    @Inject
    LoggingService _loggingService;

    @Inject
    public DpsDownloadManager() {

        // Fills the injected fields first, so the factory and logging service are set before any
        // createDownload.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
        // Core and maximum size are both 34 and the queue is unbounded, so at most 34 downloads
        // run at once and later ones wait in the queue; core threads ignore the zero keep-alive by
        // default.
        _downloadThreadPool = new ThreadPoolExecutor(34, 34, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, _downloadWorkQueue);
        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    public DpsDownloadTask createDownload(URL fromURL, File tempFilePath, File toFilePath, String md5, List<NameValuePair> requestHeaders, IDpsDownloadTaskResponse response) {
        DpsDownloadTask result = null;
        String errorMessage = null;

        // The first null found wins; md5 and requestHeaders are not checked and may be null.
        if (fromURL == null) {
            errorMessage = "url parameter passed to DpsDownloadManager.createDownload is null";
        } else if (tempFilePath == null) {
            errorMessage = "temp parameter passed to DpsDownloadManager.createDownload is null";
        } else if (toFilePath == null) {
            errorMessage = "destination parameter passed to DpsDownloadManager.createDownload is null";
        } else if (response == null) {
            errorMessage = "response parameter passed to DpsDownloadManager.createDownload is null";
        }

        // Bad input is logged, sent as a DownloadError event, and yields null instead of a task.
        if (errorMessage != null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                    .setMessage(errorMessage)
                    .send();
        } else {
            DpsDownloadRunnable taskRunnable;
            {
                String key = toFilePath.toString();
                // Holding the monitor makes the lookup and insert one step, so two threads asking
                // for the same destination cannot each create a runnable. Example: a second call
                // for the same toFilePath gets the first call's runnable, and its own URL, md5 and
                // headers are ignored.
                synchronized (this) {
                    // TODO: manage re-use of pending download runnables(and do not assume that we are re-using everything without comparing headers, md5, and such)
                    taskRunnable = _currentRunnableMap.get(key);
                    if (taskRunnable == null) {
                        taskRunnable = _downloadRunnableFactory.createRunnable(this, fromURL, tempFilePath, toFilePath, md5, requestHeaders);

                        DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", taskRunnable.hashCode());

                        _currentRunnableMap.put(key, taskRunnable);
                    }
                }
            }

            result = new DpsDownloadTask(taskRunnable, response);

            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)", result.hashCode(), taskRunnable.hashCode());
        }
        return result;
    }

    // start, or resume a download
    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            // Each call submits again; a later resume replaces the stored future, so only the
            // newest one can be cancelled.
            Future<?> future = _downloadThreadPool.submit(taskRunnable);
            _submittedRunnableMap.put(taskRunnable, future);
        }
    }

    // pause by cancelling the download.
    void stopTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            // Nothing happens for a runnable that was never submitted or was already stopped.
            Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);
            if (taskFuture != null) {
                _submittedRunnableMap.remove(taskRunnable);
                if (!taskFuture.isDone() && !taskFuture.isCancelled()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
                    // Passing true interrupts the worker if the download is running; a
                    // still-queued one never starts.
                    taskFuture.cancel(true);
                    _downloadThreadPool.remove(taskRunnable);
                }
            }
        }
    }

    // user cancelled
    void cancelTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            String key = taskRunnable.getDownloadToFile().toString();
            // Removing the key first means the next createDownload for this path builds a new
            // runnable; the monitor is reentrant, so the nested stopTaskRunnable takes it again
            // without blocking.
            _currentRunnableMap.remove(key);
            stopTaskRunnable(taskRunnable);
        }
    }
}
