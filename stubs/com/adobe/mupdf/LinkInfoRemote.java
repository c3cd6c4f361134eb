// Stand-in for the maker's PDF renderer class com.adobe.mupdf.LinkInfoRemote (not served by any
// registry): a link to a page (index from 0) of another document.
package com.adobe.mupdf;

public class LinkInfoRemote extends LinkInfo {

    public final String fileSpec;
    public final int pageNumber;
    public final boolean newWindow;

    public LinkInfoRemote(float left, float top, float right, float bottom, String fileSpec, int pageNumber, boolean newWindow) {
        super(left, top, right, bottom);
        this.fileSpec = fileSpec;
        this.pageNumber = pageNumber;
        this.newWindow = newWindow;
    }
}
