package com.quaroria.jones.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.quaroria.jones.articlemodel.Dimension;

import java.io.IOException;

/**
 * Reads and draws the pages of PDF files, named by their path; page indexes start at 0. The
 * library keeps the documents it opened until {@link #releaseResources()}.
 */
public abstract class PdfLibrary {

    /**
     * @return the size of the page as shown (crop box, rotation applied), in points
     */
    public abstract Dimension getPageSize(String path, int pageIndex) throws IOException;

    /**
     * Draws a part of a page into the bitmap at its top left: the page is scaled to pageSize
     * pixels, and the patch of it (in those pixels) is drawn, on white. The bitmap must be mutable
     * and at least as large as the patch.
     */
    public abstract void drawPage(String path, int pageIndex, Bitmap bitmap, Dimension pageSize, Rect patch) throws IOException;

    /**
     * @return the links of the page, their rects in the page's points (origin top left)
     */
    public abstract LinkInfo[] getPageLinks(String path, int pageIndex) throws IOException;

    /**
     * Closes the open documents.
     */
    public abstract void releaseResources();
}
