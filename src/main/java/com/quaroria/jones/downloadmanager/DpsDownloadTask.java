/*
 * Gives one caller a handle on a download runnable that other tasks may share: start, pause,
 * resume and cancel set this task's status under a private lock and then forward to the runnable.
 * Callbacks from the runnable reach the caller's response only as the status allows. release
 * detaches the task from the runnable.
 */
package com.quaroria.jones.downloadmanager;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask {

    private final DpsDownloadRunnable _taskRunnable;
    private final IDpsDownloadTaskResponse _response;
    private DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
    private final Object _lock = new Object();

    public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse response) {
        _taskRunnable = taskRunnable;
        _taskRunnable.attachTask(this);
        _response = response;
    }

    public File getDownloadToFile() {
        return _taskRunnable.getDownloadToFile();
    }

    public DpsDownloadTaskStatus getStatus() {
        return _status;
    }

    public void start() {
        // The lock is a private object owned by this task, so calls on the same task exclude
        // each other whatever the status.
        synchronized (_lock) {
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.start(this);
        }
    }

    public void pause() {
        synchronized (_lock) {
            // Once cancelled, a task cannot be paused or resumed; the call is only logged.
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
            } else {
                _status = DpsDownloadTaskStatus.PAUSED;
                _taskRunnable.pause(this);
            }
        }
    }

    public void resume() {
        synchronized (_lock) {
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
            } else {
                _status = DpsDownloadTaskStatus.DOWNLOADING;
                _taskRunnable.resume(this);
            }
        }
    }

    public void cancel() {
        synchronized (_lock) {
            // A second cancel does nothing, so the runnable is cancelled at most once per task.
            if (_status != DpsDownloadTaskStatus.CANCELLED) {
                _status = DpsDownloadTaskStatus.CANCELLED;
                _taskRunnable.cancel(this);
            }
        }
    }

    public void release() {
        // Takes no lock and leaves the status unchanged.
        _taskRunnable.detachTask(this);
    }

    void onTaskRunnableStarted() {
        // After pause or cancel the status is no longer DOWNLOADING, so start and progress
        // callbacks are dropped for this task.
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskStarted(this);
        }
    }

    void onTaskRunnableProgress(long bytesDownloaded, long bytesTotal) {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskProgress(this, bytesDownloaded, bytesTotal);
        }
    }

    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable throwable) {
        // Always forwarded, and overwrites any status, including CANCELLED, with the final one.
        _status = status;
        _response.onTaskDone(this, _status, throwable);
    }
}
