/*
 * Adds nothing to Asset; the reader builds it only for content-stack pages whose type is html.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

/**
 * An HTML page shown as the whole content of a legacy HTML article.
 */
public class HtmlAsset extends Asset {

    public HtmlAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
