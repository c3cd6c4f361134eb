// Stand-in for the maker's PDF renderer class com.adobe.mupdf.LinkInfoInternal (not served by any
// registry): a link to a page of the same document (page index from 0).
package com.adobe.mupdf;

public class LinkInfoInternal extends LinkInfo {

    public final int pageNumber;

    public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber) {
        super(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }
}
