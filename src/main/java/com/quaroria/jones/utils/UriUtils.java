package com.quaroria.jones.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.quaroria.jones.InAppBrowserActivity;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;

import java.io.File;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Static helpers for parsing, joining and dispatching URIs. The two static fields are filled by
 * static injection, so handleUri needs that to have run first.
 */
public final class UriUtils {

    @Inject
    static ExternalIntentHandler _externalIntentHandler;
    @Inject
    static SharedResourceUtils _sharedResourceUtils;

    @Inject
    public UriUtils() {
    }

    public static Uri stringToAndroidUri(String value) {
        return Uri.parse(value);
    }

    public static Uri resolveUri(Uri baseUri, String child) {
        Uri resolved = stringToAndroidUri(child);
        if (!resolved.isAbsolute()) {
            Uri.Builder builder = baseUri.buildUpon();
            builder.appendEncodedPath(resolved.getEncodedPath());

            String fragment = resolved.getEncodedFragment();
            // A file base with a child like "doc.pdf#3" keeps its page fragment through the
            // builder. Any other file child is appended whole by withAppendedPath.
            if (baseUri.getScheme().equalsIgnoreCase("file")
                    && (fragment == null || !child.matches("^.*.[pP][dD][fF]#[0-9]+$"))) {
                // File URIs are joined as is unless they point to a page of a PDF
                resolved = Uri.withAppendedPath(baseUri, child);
            } else {
                if (fragment != null) {
                    builder.encodedFragment(fragment);
                }

                String query = resolved.getEncodedQuery();
                if (query != null) {
                    builder.encodedQuery(query);
                }
                resolved = builder.build();
            }
        }
        return resolved;
    }

    /**
     * Given an absolute URI retrieve the local file.
     */
    public static File fileFromUri(Uri uri) {
        // Null and relative or non-file URIs are rejected up front, so the returned File always
        // comes from a file-scheme path.
        if (uri == null) {
            throw new NullPointerException("URI must not be null.");
        }
        if (uri.isRelative() || !isFileUri(uri)) {
            throw new IllegalArgumentException(
                    "The URI must be an absolute file URI.");
        }
        return new File(uri.getPath());
    }

    public static boolean isFileUri(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttpUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Returns true if the URI is resolvable. HTTP resources are resolvable if the device is currently on a network.
     * File resources are are resolvable if the file exists.
     *
     * @param uri
     * @return whether or not this is a resolvable URI
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        // File URIs need the file to exist, http and https URIs need a network, and any other
        // scheme counts as resolvable.
        return (isFileUri(uri) && fileFromUri(uri).exists()) || (!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline()));
    }

    /**
     * Joins two path parts with exactly one "/" between them.
     */
    public static String combinePathParts(String host, String path) {
        String newPath;
        // There are four cases: one side has the slash, both have it, or neither has it. For
        // example "a/" and "/b" give "a/b", and "a" and "b" give "a/b".
        if ((host.endsWith("/") && !path.startsWith("/"))
                || !host.endsWith("/") && path.startsWith("/")) {
            newPath = host + path;
        } else if (host.endsWith("/") && path.startsWith("/")) {
            newPath = host + path.substring(1);
        } else {
            newPath = host + "/" +
                    path;
        }

        return newPath;
    }

    /**
     * Return a media type based on the extension in a URL, or null if there is no extension or it is unknown.
     */
    public static String getMimeType(Uri uri) {
        // The extension comes only from the URL string, so a URL without one yields a null type.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = null;
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * If we are allowed to open in app and the content is HTML or of unknown type, open the in-app browser.
     * Otherwise convert shared resource URIs of an article and pass the URI on to Android to handle.
     */
    public static void handleUri(ContentElement article, Uri uri, boolean openInApp) {
        String type = getMimeType(uri);
        // Open in app if allowed and the content is HTML or of unknown type
        if (openInApp && (type == null || type.toLowerCase(Locale.ENGLISH).contains("html"))) {
            Activity currentActivity = MainApplication.getCurrentActivity();

            // Open the in-app browser
            if (currentActivity != null) {
                final Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
                intent.putExtra("url", uri.toString());
                // Only Article instances carry an id to the browser, and other ContentElement
                // types are sent without it.
                if (article != null && article instanceof Article) {
                    intent.putExtra("articleId", article.getId());
                }
                // Bring an existing instance to the front instead of starting a new one
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                currentActivity.startActivity(intent);
            } else {
                // Without a foreground activity the request is only logged and dropped.
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
            }
        } else {
            // Convert shared resource URIs of an article
            Uri updatedUri = uri;
            if (article != null && article instanceof Article) {
                // Shared resource conversion applies only to articles before the URI is handed to
                // the external handler.
                updatedUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) article, uri);
            }

            _externalIntentHandler.handleUri(updatedUri);
        }
    }
}
