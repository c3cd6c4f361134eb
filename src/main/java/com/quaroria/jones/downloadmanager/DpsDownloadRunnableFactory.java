/*
 * Builds a DpsDownloadRunnable from the manager and the download parameters; DpsDownloadManager
 * calls it only when no runnable exists yet for the destination path.
 */
package com.quaroria.jones.downloadmanager;

import com.quaroria.jones.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadRunnableFactory {

    @Inject
    public DpsDownloadRunnableFactory() {
    }

    public DpsDownloadRunnable createRunnable(DpsDownloadManager downloadManager, URL fromURL, File tempFilePath, File toFilePath, String md5, List<NameValuePair> requestHeaders) {
        return new DpsDownloadRunnable(downloadManager, fromURL, tempFilePath, toFilePath, md5, requestHeaders);
    }
}
