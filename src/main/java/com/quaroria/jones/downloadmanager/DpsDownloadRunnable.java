/*
 * Tasks attach to one runnable, and start marks a task active; the first start of a run asks the
 * manager through resumeTaskRunnable, while later starts join that run. run records the current
 * generation, reports started, then streams the body to the temp file with progress. If the
 * generation is unchanged at the end, it hands one status to every active task and clears the run
 * flags. pause, cancel and detach remove tasks; when no active task is left, markStopped bumps the
 * generation, which makes the loop in download throw and the finished run stay silent. Decisions
 * are made under the lock, and manager and task calls come after it.
 */
package com.quaroria.jones.downloadmanager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.NameValuePair;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * The HTTP download of one URL to one destination file, shared by every task for that file. The
 * body goes to the temp file, is checked against the md5 (hex, any case) when there is one, and is
 * then moved to the destination. It runs while at least one task wants it; when the last one
 * pauses or cancels, the run stops and a later start downloads the file again from the beginning.
 * Task callbacks are never made while this object's lock is held.
 */
public class DpsDownloadRunnable implements Runnable {

    /**
     * 32768 bytes are read, written, hashed and reported per chunk.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    @Inject
    HttpUtils _httpUtils;
    @Inject
    FileUtils _fileUtils;

    private final DpsDownloadManager _downloadManager;
    private final URL _fromURL;
    private final File _tempFile;
    private final File _toFile;
    private final String _md5;
    private final List<NameValuePair> _requestHeaders;

    /** One run at a time: a stopped run may still be ending when the next one begins. */
    private final Object _runLock = new Object();

    // Guarded by this object's lock.
    private final Set<DpsDownloadTask> _tasks = new HashSet<DpsDownloadTask>();
    /** The attached tasks that wait for the result of the current run. */
    private final Set<DpsDownloadTask> _activeTasks = new HashSet<DpsDownloadTask>();
    /**
     * True from the start that submits a run until that run reports or is stopped; while true,
     * further starts only join.
     */
    private boolean _submitted = false;
    /**
     * Set only once run has begun, so a start during that time gets its started callback at once.
     */
    private boolean _running = false;
    /** Changes whenever a run is stopped, so the stopped run neither moves the file nor reports. */
    private int _generation = 0;

    public DpsDownloadRunnable(DpsDownloadManager downloadManager, URL fromURL, File tempFilePath, File toFilePath, String md5, List<NameValuePair> requestHeaders) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _downloadManager = downloadManager;
        _fromURL = fromURL;
        _tempFile = tempFilePath;
        _toFile = toFilePath;
        // An empty md5 counts as none, so no check is made.
        _md5 = (md5 == null || md5.isEmpty()) ? null : md5;
        _requestHeaders = requestHeaders;
    }

    public File getDownloadToFile() {
        return _toFile;
    }

    /**
     * Attaching does not make a task active; it gets no callbacks until start.
     */
    synchronized void attachTask(DpsDownloadTask task) {
        _tasks.add(task);
    }

    /**
     * Once no task is attached, the manager forgets this runnable.
     */
    void detachTask(DpsDownloadTask task) {
        boolean stop;
        boolean forget;
        synchronized (this) {
            _tasks.remove(task);
            _activeTasks.remove(task);
            // The && keeps markStopped, and with it the generation bump, from running while
            // another task still waits.
            stop = _activeTasks.isEmpty() && markStopped();
            forget = _tasks.isEmpty();
        }
        // forget takes priority over stop; a detached task gets no callback.
        if (forget) {
            _downloadManager.cancelTaskRunnable(this);
        } else if (stop) {
            _downloadManager.stopTaskRunnable(this);
        }
    }

    void start(DpsDownloadTask task) {
        boolean submit;
        boolean running;
        synchronized (this) {
            _activeTasks.add(task);
            // For example, if A starts, run is submitted; if B starts before run sets _running, B
            // gets nothing here, but run's loop reports started to both A and B.
            submit = !_submitted;
            _submitted = true;
            running = _running;
        }
        if (submit) {
            _downloadManager.resumeTaskRunnable(this);
        } else if (running) {
            task.onTaskRunnableStarted();
        }
    }

    void resume(DpsDownloadTask task) {
        // Resuming restarts the download: the temp file is reopened and written from byte 0.
        start(task);
    }

    void pause(DpsDownloadTask task) {
        boolean wasActive;
        boolean stop;
        synchronized (this) {
            // A task that was not active, because it was never started or was already paused, gets
            // no callback and stops nothing.
            wasActive = _activeTasks.remove(task);
            stop = wasActive && _activeTasks.isEmpty() && markStopped();
        }
        if (stop) {
            _downloadManager.stopTaskRunnable(this);
        }
        if (wasActive) {
            task.onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
        }
    }

    void cancel(DpsDownloadTask task) {
        boolean wasActive;
        boolean stop;
        boolean forget;
        synchronized (this) {
            wasActive = _activeTasks.remove(task);
            stop = _activeTasks.isEmpty() && markStopped();
            // cancel keeps the task attached; forget holds only when nothing is active and no
            // other task is attached. For example, with A and B both attached and active,
            // cancelling A leaves B running, and cancelling B afterwards only stops the run,
            // because A is still in _tasks.
            forget = _activeTasks.isEmpty() && (_tasks.isEmpty() || (_tasks.size() == 1 && _tasks.contains(task)));
        }
        if (forget) {
            _downloadManager.cancelTaskRunnable(this);
        } else if (stop) {
            _downloadManager.stopTaskRunnable(this);
        }
        if (wasActive) {
            task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
        }
    }

    /**
     * @return whether a run was submitted (and is now stopped)
     */
    private boolean markStopped() {
        // With no run submitted there is nothing to stop, and the generation stays as it is.
        if (!_submitted) {
            return false;
        }
        _submitted = false;
        _running = false;
        _generation++;
        return true;
    }

    private synchronized boolean isStopped(int generation) {
        return generation != _generation;
    }

    /**
     * Copies the set so callbacks run without the lock and are not affected by tasks joining or
     * leaving meanwhile.
     */
    private synchronized List<DpsDownloadTask> getActiveTasks() {
        return new ArrayList<DpsDownloadTask>(_activeTasks);
    }

    @Override
    public void run() {
        // Held for the whole run, so a new run waits until a stopped one has finished, including
        // deleting its temp file.
        synchronized (_runLock) {
            final int generation;
            synchronized (this) {
                // Every task left before this run began.
                if (_activeTasks.isEmpty()) {
                    return;
                }
                // Compared against _generation throughout the run to detect a stop.
                generation = _generation;
                _running = true;
            }
            for (DpsDownloadTask task : getActiveTasks()) {
                task.onTaskRunnableStarted();
            }

            DpsDownloadTaskStatus status = DpsDownloadTaskStatus.SUCCEEDED;
            Throwable error = null;
            try {
                download(generation);
            } catch (Exception e) {
                status = DpsDownloadTaskStatus.FAILED;
                error = e;
                // Deleted on every failure, stops included.
                _tempFile.delete();
            }

            List<DpsDownloadTask> tasks;
            synchronized (this) {
                // A stopped run reports nothing, because pause or cancel has already told its
                // tasks.
                if (generation != _generation) {
                    return;
                }
                tasks = new ArrayList<DpsDownloadTask>(_activeTasks);
                _activeTasks.clear();
                // Clearing _submitted lets the next start submit a new run.
                _submitted = false;
                _running = false;
            }
            if (error != null) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, error, "Download of %s failed", _fromURL);
            }
            for (DpsDownloadTask task : tasks) {
                // Every task still active gets the same status and error, including one that
                // joined partway through.
                task.onTaskRunnableDone(status, error);
            }
        }
    }

    private void download(int generation) throws IOException {
        Request.Builder builder = _httpUtils.createRequestBuilder().url(_fromURL).get();
        if (_requestHeaders != null) {
            for (NameValuePair header : _requestHeaders) {
                // addHeader appends, so repeated names are all sent.
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        Response response = _httpUtils.getHttpClient().newCall(builder.build()).execute();
        ResponseBody body = response.body();
        try {
            // A non-2xx response becomes FAILED, and the finally below still closes the body.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + _fromURL);
            }
            _fileUtils.ensureDirExists(_tempFile.getParentFile());
            // OkHttp gives -1 when the length is unknown, and that value goes to the progress
            // callbacks unchanged.
            long bytesTotal = body.contentLength();
            MessageDigest digest = (_md5 == null) ? null : MessageDigest.getInstance("MD5");

            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(_tempFile);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long bytesDownloaded = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked only after a read returns, so a read that is blocked keeps the run
                    // alive until data arrives or the stream ends.
                    if (isStopped(generation)) {
                        throw new IOException("Download of " + _fromURL + " stopped");
                    }
                    out.write(buffer, 0, count);
                    if (digest != null) {
                        digest.update(buffer, 0, count);
                    }
                    bytesDownloaded += count;
                    // The byte count passed is the running total, not the chunk size.
                    for (DpsDownloadTask task : getActiveTasks()) {
                        task.onTaskRunnableProgress(bytesDownloaded, bytesTotal);
                    }
                }
            } finally {
                out.close();
            }

            if (digest != null) {
                // Lower-case hex is compared ignoring case, so an expected md5 in upper case also
                // matches.
                String actualMd5 = BaseEncoding.base16().lowerCase().encode(digest.digest());
                if (!actualMd5.equalsIgnoreCase(_md5)) {
                    throw new IOException("md5 mismatch for " + _fromURL + ": expected " + _md5 + ", got " + actualMd5);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this exception is not expected.
            throw new IllegalStateException(e);
        } finally {
            body.close();
        }

        // Checked again before the move, so a run stopped after its last byte never replaces the
        // destination file.
        if (isStopped(generation)) {
            throw new IOException("Download of " + _fromURL + " stopped");
        }
        _fileUtils.ensureDirExists(_toFile.getParentFile());
        // Guava's Files.move renames or copies and deletes; if it fails, the IOException makes run
        // report FAILED.
        Files.move(_tempFile, _toFile);
    }
}
