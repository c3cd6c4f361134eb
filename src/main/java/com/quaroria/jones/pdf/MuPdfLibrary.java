/*
 * Draws PDF pages and reads their sizes and links through MuPDF, keeping up to four documents open
 * at a time in a least recently used map keyed by normalized path. Every public method is
 * synchronized and goes through getDocument, so the map is only touched under the instance lock.
 * getDocument opens a missing document and closes the one used longest ago once more than four are
 * open; releaseResources closes them all.
 */
package com.quaroria.jones.pdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.FileUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The PDF library over the MuPDF renderer. It keeps the last few documents it opened, so the pages
 * of one file are drawn without opening it again.
 */
public class MuPdfLibrary extends PdfLibrary {

    /**
     * Opening a fifth distinct path closes the document used longest ago, so at most four stay
     * open.
     */
    static final int MAX_OPEN_DOCUMENTS = 4;

    /**
     * Static, so it must be injected before the first page call, since getDocument uses it on
     * every lookup.
     */
    @Inject
    static FileUtils _fileUtils;

    /** By path, least recently used first. */
    private final LinkedHashMap<String, MuPDFCore> _documents = new LinkedHashMap<>(MAX_OPEN_DOCUMENTS, 0.75f, true);

    @Override
    public synchronized Dimension getPageSize(final String path, final int pageIndex) throws IOException {
        final PointF size = getDocument(path).getPageSize(pageIndex);
        // MuPDF gives fractional points; each side is rounded to the nearest whole, so 595.3 by
        // 841.9 becomes 595 by 842.
        return new Dimension(Math.round(size.x), Math.round(size.y));
    }

    @Override
    public synchronized void drawPage(final String path, final int pageIndex, final Bitmap bitmap, final Dimension pageSize,
                                      final Rect patch) throws IOException {
        DpsLog.v(DpsLogCategory.PDF, "MuPdfLibrary.drawPage %s#%d page %s patch %s", path, pageIndex, pageSize, patch);
        getDocument(path).drawPage(bitmap, pageIndex, pageSize.width, pageSize.height, patch.left, patch.top, patch.width(), patch.height());
    }

    @Override
    public synchronized LinkInfo[] getPageLinks(final String path, final int pageIndex) throws IOException {
        return getDocument(path).getPageLinks(pageIndex);
    }

    @Override
    public synchronized void releaseResources() {
        for (MuPDFCore document : _documents.values()) {
            document.onDestroy();
        }
        _documents.clear();
    }

    private MuPDFCore getDocument(final String path) throws IOException {
        // Normalizing lets one file named in different Unicode forms share a single open document.
        final String filePath = _fileUtils.normalizeUnicodeInFilePath(path);
        MuPDFCore document = _documents.get(filePath);
        if (document == null) {
            DpsLog.d(DpsLogCategory.PDF, "MuPdfLibrary opening %s", filePath);
            document = new MuPDFCore(filePath);
            _documents.put(filePath, document);
            if (_documents.size() > MAX_OPEN_DOCUMENTS) {
                // The map is in access order, so its first entry is the least recently used; that
                // document is destroyed before it leaves the map.
                final Iterator<Map.Entry<String, MuPDFCore>> eldest = _documents.entrySet().iterator();
                eldest.next().getValue().onDestroy();
                eldest.remove();
            }
        }
        return document;
    }
}
