// Stand-in for the maker's PDF renderer class com.adobe.mupdf.LinkInfoExternal (not served by any
// registry): a link to a URL.
package com.adobe.mupdf;

public class LinkInfoExternal extends LinkInfo {

    public final String url;

    public LinkInfoExternal(float left, float top, float right, float bottom, String url) {
        super(left, top, right, bottom);
        this.url = url;
    }
}
