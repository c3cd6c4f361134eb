// Stand-in for the maker's PDF renderer class com.adobe.mupdf.LinkInfo (not served by any
// registry): a link on a PDF page, its rect in page points with the origin at the top left.
package com.adobe.mupdf;

import android.graphics.RectF;

public class LinkInfo {

    public final RectF rect;

    /** The rect at the scale it is shown at; set by the view that shows the page. */
    public RectF scaledRect;

    public LinkInfo(float left, float top, float right, float bottom) {
        rect = new RectF(left, top, right, bottom);
    }
}
