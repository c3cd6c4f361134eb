/*
 * Base for operations that download an article's files. The constructors take the article's temp
 * root and root, the resource map from its manifest and the delivery URL of its manifest, and pass
 * the roots on to FileListDownloadOperation. Subclasses start each file through
 * prepareAndStartDownload, which sends the href along with that manifest URL. shouldDownload keeps
 * to the files the manifest lists, and getOperationProgress sums the manifest lengths of the
 * pending tasks.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.model.vo.ArticleManifestDescriptor;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.FileListDownloadProgress;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Base class for operations that download the files of an article.
 */
public abstract class AbstractArticleDownloadOperation extends FileListDownloadOperation {
    /**
     * Filled by member injection after construction, so this field is still null while either
     * constructor runs.
     */
    @Inject
    LoggingService _loggingService;

    protected final Article _article;
    /**
     * Null when the article has no manifest, and then shouldDownload accepts every file name.
     */
    private final Map<String, Resource> _validResources;
    private final String _manifestDownloadUrl;

    public AbstractArticleDownloadOperation(Article article,
                                            DownloadTaskProgressListener taskProgressListener,
                                            DpsDownloadManager downloadManager,
                                            ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor,
                                            SettingsService settingsService,
                                            boolean isStateChanging)
            throws IOException {
        // The caller chooses the state-changing flag here; the other constructor always passes
        // true.
        super(isStateChanging, article.getTempRoot(), article.getRoot(), taskProgressListener,
                downloadManager,
                threadUtils,
                backgroundExecutor,
                settingsService);

        _article = article;
        ArticleManifestDescriptor manifest = _article.getManifest();
        _validResources = (manifest == null) ? null : manifest.resources;
        // The resulting URL is passed, together with each href, to the four-argument
        // prepareAndStartDownload.
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
    }

    public AbstractArticleDownloadOperation(Article article,
                                            DownloadTaskProgressListener taskProgressListener,
                                            DpsDownloadManager downloadManager,
                                            ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor,
                                            SettingsService settingsService)
            throws IOException {
        // Same steps as the constructor above, with the state-changing flag fixed to true.
        super(true, article.getTempRoot(), article.getRoot(), taskProgressListener, downloadManager,
                threadUtils,
                backgroundExecutor,
                settingsService);

        _article = article;
        ArticleManifestDescriptor manifest = _article.getManifest();
        _validResources = (manifest == null) ? null : manifest.resources;
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
    }

    @Override
    protected Purgeable getPurgeable() {
        return _article;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Stays null for legacy folio articles, so they report no progress object.
        FileListDownloadProgress progress = null;

        if (!_article.isLegacyFolioFormat()) {
            int max = 0;
            // Non-legacy articles need a manifest here, because its resource map is read without a
            // null check.
            HashMap<String, Resource> resources = _article.getManifest().resources;

            for (DpsDownloadTask task : pendingDownloads.values()) {
                // A task with no recorded source is skipped without a log entry. A source that is
                // missing from the manifest is logged and skipped. Neither case adds to max.
                String source = _taskToSourceMap.get(task);
                if (source != null) {
                    Resource resource = resources.get(source);
                    if (resource != null) {
                        // Example: two pending tasks whose resources have lengths 1200 and 800
                        // give max = 2000.
                        max += resource.length;
                    } else {
                        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to find a matching resource in the manifest " +
                                "resource list. This resource will not contribute to maximum " +
                                "download progress. %s", source);
                    }
                }
            }
            progress = new FileListDownloadProgress(max);
        }

        return progress;
    }

    protected final DpsDownloadTask prepareAndStartDownload(Resource resource, boolean allowInBackground)
            throws IOException {

        // A null resource returns null without starting a download; otherwise the resource's href
        // and md5 are passed on.
        return (resource == null) ? null : prepareAndStartDownload(resource.href, resource.md5,
                allowInBackground);
    }

    protected final DpsDownloadTask prepareAndStartDownload(String href, String expectedMd5,
                                                            boolean allowInBackground)
            throws IOException {

        // A null href also returns null, so an absent entry gives the caller null rather than a
        // started task.
        return (href == null) ? null : prepareAndStartDownload(_manifestDownloadUrl, href,
                expectedMd5,
                allowInBackground);
    }

    @Override
    protected boolean shouldDownload(String fileName) {
        // With a manifest, only names that are keys in its resource map are downloaded; for
        // example, "a.html" is rejected when the manifest lists only "b.html".
        return _validResources == null || _validResources.containsKey(fileName);
    }

    @Override
    public String getThreadDescription() {
        // The article id serves as the description of the thread that runs this operation.
        return _article.getId();
    }
}
