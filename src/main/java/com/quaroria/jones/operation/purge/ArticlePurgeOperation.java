/*
 * Deletes an article's temporary and final storage directories and keeps its persisted download
 * state in step. doWork marks the article as purging and unparsed and saves that, deletes the temp
 * root, checks for interruption, then deletes the root. On success the state becomes NOTHING. On
 * any Exception it becomes DOWNLOAD_INITIATED and the exception is rethrown. The article is
 * persisted in both cases.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class ArticlePurgeOperation extends AbstractPurgeOperation {

    @Inject
    FileUtils _fileUtils;

    private long _bytesPurged = 0;
    private final Article _article;

    public ArticlePurgeOperation(Article article) {
        super(true /* isStateChanging */);
        _article = article;
    }

    @Override
    Purgeable getPurgeable() {
        return _article;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of article %s", _article.getId());

        // An interruption here throws before any state changes, so nothing is reset or persisted.
        checkForInterruption();

        _article.setDownloaded(_key, this, Article.DownloadPart.PURGE_IN_PROGRESS);
        _article.setParsed(_key, this, false);
        // Saved before any file is deleted, so the stored state already reads PURGE_IN_PROGRESS
        // during the deletions.
        _article.persist();

        // Wrap everything in a try-catch to update the downloaded status as needed.
        try {
            File tempRoot = _article.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // The first count is assigned, not added: 300 bytes here plus 1200 from the root
                // gives 1500; a missing temp root leaves 0 before the root's count is added.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            checkForInterruption();

            File destRoot = _article.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _article.setDownloaded(_key, this, Article.DownloadPart.NOTHING);
        } catch (Exception e) {
            // If the purge was canceled or hit an exception, reset the download status.
            _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        } finally {
            _article.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of article %s", _article.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of article %s", _article.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

}
