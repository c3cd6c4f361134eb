/*
 * Supplies Glide with an image stream for a DpsGlideUrl, preferring a file already stored under
 * the content element's root and falling back to a network fetch. loadData turns the URL's cache
 * key into a safe file name, tries the down-sampled key first and then the original-image key, and
 * opens a FileInputStream only when a file exists. The source that was opened is kept in a field,
 * so cleanup can close the file or hand off to the HTTP fetcher; cleanup is meant to follow
 * loadData.
 */
package com.quaroria.jones.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.FilteredCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/*
    Custom Glide fetcher for ContentElement types.
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream> {
    private final DpsGlideUrl _url;
    /**
     * Filled by the Dagger graph in the constructor; loadData fails if it is still null.
     */
    @Inject DpsSafeKeyGenerator _safeKeyGenerator;
    private FileInputStream _fileInputStream;
    private DpsOkHttpFetcher _okHttpFetcher;

    public DpsContentElementFetcher(final DpsGlideUrl url) {
        _okHttpFetcher = null;
        _fileInputStream = null;
        _url = url;
        // Injection must happen here because loadData uses _safeKeyGenerator, which is null until
        // the graph fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // The signature is empty, so the safe name depends only on the URL's cache key.
        final DpsOriginalKey dpsOriginalKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        final String safeKey = _safeKeyGenerator.getSafeKey(dpsOriginalKey);

        final ContentElement contentElement = _url.getContentElement();

        // Other element types skip the disk lookup entirely and, after the error log, go straight
        // to the network fetch.
        if (contentElement instanceof Collection) {
            File file = this.loadFromLocalStorage(contentElement, safeKey);

            // we are using the original not the downsample version
            if ( null == file && null != _url.getOriginalCacheKey() ) {
                // retry to load the original, in this case we need to have the original cache key
                DpsOriginalKey dpsOrigOriginalKey =
                        new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                String origSafeKey = _safeKeyGenerator.getSafeKey(dpsOrigOriginalKey);
                file = this.loadFromLocalStorage(contentElement, origSafeKey);
            }

            if (file != null) {
                DpsLog.v(DpsLogCategory.PINNING, "DpsContentElementFetcher: contentElement is loaded from disk");

                _fileInputStream = new FileInputStream(file);

                return _fileInputStream;
            }
        } else {
            // This is something unexpected
            DpsLog.e(DpsLogCategory.PINNING, "DpsContentElementFetcher invalid contentElement type");
        }

        // Reached when no local file matched or the element is not a Collection; the returned
        // stream and its cleanup then belong to the HTTP fetcher.
        _okHttpFetcher = new DpsOkHttpFetcher(_url);
        return _okHttpFetcher.loadData(priority);
    }

    @Override
    public void cleanup() {
        if (null != _fileInputStream) {
            try {
                _fileInputStream.close();
            }
            catch(IOException ignore) {
            }

            // Clearing the field lets cleanup run again without closing the stream twice.
            _fileInputStream = null;
        }

        if (null != _okHttpFetcher) {
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    @Override
    public String getId() {
        // The same cache key that loadData turns into a safe name for the first disk lookup.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
    }

    /**
     * Looks only directly under the collection's root for a file named by the safe key, and
     * returns null when it does not exist, so callers test only for null.
     */
    private File loadFromLocalStorage(ContentElement contentElement, String fileName) {
        File file = new File(((FilteredCollection)contentElement).getRoot(),
                fileName);

        if (!file.exists()) {
            file = null;
        }

        return file;
    }
}
