/*
 * Receives a task's callbacks; start and progress arrive only while the task is downloading, done
 * always.
 */
package com.quaroria.jones.downloadmanager;

public interface IDpsDownloadTaskResponse {

    public void onTaskStarted(DpsDownloadTask task);

    public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal);

    public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable throwable);
}
