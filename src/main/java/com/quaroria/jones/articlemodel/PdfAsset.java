/*
 * Several PdfAssets can share one uri, one per page: "doc.pdf#2" gives uri doc.pdf and pageIndex
 * 2. hyperLinks stays mutable so that it can be filled in later.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

import com.adobe.mupdf.LinkInfo;

/**
 * One page of a PDF file. The uri is the PDF file; the source keeps the manifest href with the
 * page suffix it was given ("doc.pdf#2"), and pageIndex is that page (0 when there is no suffix).
 */
public class PdfAsset extends Asset {

    public final int pageIndex;

    /** The links of the page, filled in once the page has been opened; null until then. */
    public LinkInfo[] hyperLinks;

    public PdfAsset(Uri uri, String source, Dimension size, int pageIndex) {
        super(uri, source, size);
        this.pageIndex = pageIndex;
    }
}
