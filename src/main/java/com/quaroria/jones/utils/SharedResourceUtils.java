/*
 * Rewrites file URIs that point into an article's shared-resource link source so they point at the
 * link target instead, and looks up MIME types by file extension. convertArticleSharedResourceUri
 * walks the article's ArticleSharedResource list and applies the first prefix match; getMimeType
 * relies on Android's MimeTypeMap.
 */
package com.quaroria.jones.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.ArticleSharedResource;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {

    @Inject
    public SharedResourceUtils() {
    }

    public Uri convertArticleSharedResourceUri(Article article, Uri uri) {
        Uri res = uri;
        if (UriUtils.isFileUri(uri)) {
            List<ArticleSharedResource> articleSharedResources = article.getArticleSharedResources();
            if (articleSharedResources != null && !articleSharedResources.isEmpty()) {
                String strUri = uri.toString();

                for (ArticleSharedResource articleSharedResource : articleSharedResources) {
                    // Entries without a link source cannot match and are skipped.
                    if (articleSharedResource.getSymbolicLinkFrom() == null) {
                        continue;
                    }
                    Uri symbolicLinkFrom = Uri.fromFile(articleSharedResource.getSymbolicLinkFrom());
                    Uri symbolicLinkTo = Uri.fromFile(articleSharedResource.getSymbolicLinkTo());
                    if (strUri.startsWith(symbolicLinkFrom.toString())) {
                        // String.replace swaps every occurrence of the source string, not only the
                        // leading one, and the loop stops at the first matching resource, so list
                        // order decides which link applies.
                        strUri = strUri.replace(symbolicLinkFrom.toString(), symbolicLinkTo.toString());
                        res = Uri.parse(strUri);
                        break;
                    }
                }
            }
        }

        return res;
    }

    public String getMimeType(String url) {
        String type = null;
        // A null extension skips the lookup; an extension with no known mapping also yields null,
        // so callers must handle a null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
