/*
 * Produces a reference-counted bitmap of one PDF page, or of a region of it. Setters store the
 * sizing inputs under the object lock. render copies all of them in one synchronized block and
 * works only on those copies, so a setter called during a render applies to the next one. render
 * checks that the file exists, reads the page size from the library, fills in the asset's links
 * once, and computes a pixel scale per axis. It then picks the pixel patch to draw, has the
 * library draw into a temporary bitmap, and returns a copy tagged with crop box, draw rect and
 * scaling factor.
 */
package com.quaroria.jones.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.ScalingBehavior;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.image.RefCountedBitmap;
import com.quaroria.jones.image.RefCountedPdfBitmap;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.pdf.PdfLibrary;
import com.quaroria.jones.pdf.PdfManager;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.concurrent.PrioritizedTaskScheduler;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Renders a PDF page, or a region of it, through the PDF library. Sizes are in asset units (the
 * page's declared size); the page is fitted into the window size (view units) by the scaling
 * behavior and drawn at the current scaling factor (pixels per view unit). A vector renderer
 * draws only the viewport (view units) at that scale, for detail while zoomed. The first render
 * also reads the page's links into the asset, in asset units.
 */
public class PdfAssetRenderer extends AbstractRenderer {

    private final Article _article;
    private final PdfAsset _asset;
    private final PdfManager _pdfManager;
    private final boolean _vectorEnabled;
    /**
     * Copied in the constructor and never changed afterwards. Null means the whole page.
     */
    private final Rect _pageRegion;
    private final BitmapFactory _bitmapFactory;
    private final FileUtils _fileUtils;

    /**
     * Starts as the asset's declared size. If it is null or a null dimension, render falls back to
     * the page size in points.
     */
    private Dimension _contentDeclaredSize;
    private Dimension _windowSize = null;
    /**
     * ISOMORPHIC fits the page using the smaller of the two axis ratios.
     */
    private ScalingBehavior _scalingBehavior = ScalingBehavior.ISOMORPHIC;
    /**
     * Only the current factor is kept; the anchor factor passed to the setter is not stored.
     */
    private float _scalingFactor = 1f;
    /**
     * Stored as a copy, but getViewport hands out this stored Rect itself.
     */
    private Rect _viewport = null;

    public PdfAssetRenderer(Article article, PdfAsset asset,
                            PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
                            PdfManager pdfManager, boolean vectorEnabled, Rect pageRegion, ThreadUtils threadUtils,
                            BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(scheduler);
        _article = article;
        _asset = asset;
        _pdfManager = pdfManager;
        _vectorEnabled = vectorEnabled;
        // A copy, so the caller may reuse its Rect.
        _pageRegion = pageRegion == null ? null : new Rect(pageRegion);
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _contentDeclaredSize = asset.size;
    }

    /**
     * The part of the page this renderer draws, in asset units: the region it was made for, else
     * the whole page.
     */
    public synchronized Rect getSubPageRegion() {
        // Returns a new Rect each time, so callers cannot change the stored region.
        if (_pageRegion != null) {
            return new Rect(_pageRegion);
        }
        Dimension size = _contentDeclaredSize != null ? _contentDeclaredSize : Dimension.NULL;
        return new Rect(0, 0, size.width, size.height);
    }

    @Override
    public synchronized void setContentDeclaredSize(Dimension contentDeclaredSize) {
        _contentDeclaredSize = contentDeclaredSize;
    }

    @Override
    public synchronized void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    @Override
    public synchronized void setScalingBehavior(ScalingBehavior scalingBehavior) {
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public synchronized void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    /**
     * Only in vector mode does render read the viewport.
     */
    @Override
    public boolean isViewportScalable() {
        return _vectorEnabled;
    }

    @Override
    public synchronized Rect getViewport() {
        return _viewport;
    }

    @Override
    public synchronized void setViewport(Rect viewport) {
        _viewport = viewport == null ? null : new Rect(viewport);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError {
        final Dimension declared;
        final Dimension window;
        final ScalingBehavior behavior;
        final float scalingFactor;
        final Rect viewport;
        // One consistent snapshot of all inputs for this render.
        synchronized (this) {
            declared = _contentDeclaredSize;
            window = _windowSize;
            behavior = _scalingBehavior;
            scalingFactor = _scalingFactor;
            viewport = _viewport;
        }

        // The normalized path is used both for the existence check and for every library call.
        final String path = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        if (!_fileUtils.createFile(path).exists()) {
            DpsLog.w(DpsLogCategory.RENDERER, "PDF file missing: %s", path);
            // A missing file gives a null result rather than an error; library IOExceptions are
            // wrapped as ExecutionException below.
            return null;
        }
        final PdfLibrary library = _pdfManager.getPdfLibrary();
        try {
            final Dimension pagePoints = library.getPageSize(path, _asset.pageIndex);
            // A usable declared size overrides the page's own size. The page points then serve
            // only to scale the links.
            final Dimension pageSize = declared != null && !declared.isNull() ? declared : pagePoints;
            if (pageSize.isNull()) {
                DpsLog.w(DpsLogCategory.RENDERER, "PDF page has no size: %s", this);
                return null;
            }
            // Links are read only on a render that finds them null, and are stored on the asset.
            if (_asset.hyperLinks == null) {
                _asset.hyperLinks = toAssetUnits(library.getPageLinks(path, _asset.pageIndex), pagePoints, pageSize);
            }

            // Pixels per asset unit on each axis.
            float scaleX = scalingFactor;
            float scaleY = scalingFactor;
            // Example: a 1024x768 window and a 612x792 page give fitX 1.673 and fitY 0.970.
            // ISOMORPHIC uses 0.970 for both, and a scaling factor of 2 makes that 1.94 pixels per
            // unit. A behavior other than ISOMORPHIC and NONE stretches each axis separately.
            // NONE, or no window, uses the scaling factor alone.
            if (window != null && !window.isNull() && behavior != ScalingBehavior.NONE) {
                float fitX = window.width / (float) pageSize.width;
                float fitY = window.height / (float) pageSize.height;
                if (behavior == ScalingBehavior.ISOMORPHIC) {
                    fitX = fitY = Math.min(fitX, fitY);
                }
                scaleX *= fitX;
                scaleY *= fitY;
            }

            // The rendered content: the region (or the page) in asset units.
            final Rect content = _pageRegion != null ? getSubPageRegion() : new Rect(0, 0, pageSize.width, pageSize.height);
            // The patch starts at the origin with the content's pixel size. It is moved to the
            // content's offset only after clipping or limiting.
            Rect patch = new Rect(0, 0, Math.round(content.width() * scaleX), Math.round(content.height() * scaleY));
            Rect drawRect = null;
            // Example: viewport (100,50,400,350) at factor 2 becomes pixels (200,100,800,700).
            // That is intersected with the patch and converted back, giving drawRect
            // (100,50,400,350) when the patch covers it.
            if (_vectorEnabled && viewport != null) {
                // The viewport is in view units; the content's pixels are scalingFactor per unit.
                Rect viewportPixels = new Rect(Math.round(viewport.left * scalingFactor), Math.round(viewport.top * scalingFactor),
                        Math.round(viewport.right * scalingFactor), Math.round(viewport.bottom * scalingFactor));
                // intersect shrinks the patch to the overlap. No overlap means nothing to draw and
                // a null result.
                if (!patch.intersect(viewportPixels)) {
                    return null;
                }
                // drawRect gives the bitmap's place in view units. It stays null for whole-page
                // renders.
                drawRect = new Rect(Math.round(patch.left / scalingFactor), Math.round(patch.top / scalingFactor),
                        Math.round(patch.right / scalingFactor), Math.round(patch.bottom / scalingFactor));
            } else {
                // A whole page or region is kept within the largest bitmap size.
                int largest = Math.max(patch.width(), patch.height());
                // Both scales shrink by the same ratio, keeping the aspect ratio. A patch twice
                // the limit on its longer side halves both.
                if (largest > BitmapFactory.MAX_BITMAP_SIZE) {
                    float limit = BitmapFactory.MAX_BITMAP_SIZE / (float) largest;
                    scaleX *= limit;
                    scaleY *= limit;
                    patch.set(0, 0, Math.round(content.width() * scaleX), Math.round(content.height() * scaleY));
                }
            }
            // A zero-size patch gives null, because Bitmap.createBitmap rejects a zero width or
            // height.
            if (patch.isEmpty()) {
                return null;
            }
            // Moves the patch into the pixel space of the whole page. For a whole-page render,
            // content.left and content.top are zero.
            patch.offset(Math.round(content.left * scaleX), Math.round(content.top * scaleY));
            // The full page size at the final scale, passed to drawPage together with the patch in
            // the same pixel space.
            final Dimension pagePixels = new Dimension(Math.round(pageSize.width * scaleX), Math.round(pageSize.height * scaleY));

            Bitmap canvas = Bitmap.createBitmap(patch.width(), patch.height(), Bitmap.Config.ARGB_8888);
            RefCountedPdfBitmap result;
            try {
                library.drawPage(path, _asset.pageIndex, canvas, pagePixels, patch);
                // Thread.interrupted also clears the flag. A cancelled render throws before
                // spending time on the copy.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                result = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(canvas);
            } finally {
                // The temporary bitmap is always recycled, also on interrupt or error; the
                // returned bitmap is the copy.
                canvas.recycle();
            }
            if (result != null) {
                // The crop box is always the whole page in asset units, even for a region.
                result.setCropBox(new Rect(0, 0, pageSize.width, pageSize.height));
                result.setDrawRect(drawRect);
                // This is the raw scaling factor, not the fitted per-axis scale.
                result.setScalingFactor(scalingFactor);
            }
            return result;
        } catch (IOException e) {
            throw new ExecutionException("Cannot render " + this, e);
        }
    }

    /**
     * The page's links (in points) with their rects in asset units.
     */
    private static LinkInfo[] toAssetUnits(LinkInfo[] links, Dimension pagePoints, Dimension pageSize) {
        // Returned unchanged when there are no links or no page size, before the division below.
        if (links == null || pagePoints.isNull()) {
            return links;
        }
        // Example: a page 612 points wide declared as 1224 units gives sx 2, so a link edge at 100
        // moves to 200.
        float sx = pageSize.width / (float) pagePoints.width;
        float sy = pageSize.height / (float) pagePoints.height;
        LinkInfo[] scaled = new LinkInfo[links.length];
        for (int i = 0; i < links.length; i++) {
            LinkInfo link = links[i];
            float left = link.rect.left * sx;
            float top = link.rect.top * sy;
            float right = link.rect.right * sx;
            float bottom = link.rect.bottom * sy;
            // Each known link type is rebuilt with its own extra fields. Any other type becomes a
            // plain LinkInfo with only the scaled rect.
            if (link instanceof LinkInfoExternal) {
                scaled[i] = new LinkInfoExternal(left, top, right, bottom, ((LinkInfoExternal) link).url);
            } else if (link instanceof LinkInfoInternal) {
                scaled[i] = new LinkInfoInternal(left, top, right, bottom, ((LinkInfoInternal) link).pageNumber);
            } else if (link instanceof LinkInfoRemote) {
                LinkInfoRemote remote = (LinkInfoRemote) link;
                scaled[i] = new LinkInfoRemote(left, top, right, bottom, remote.fileSpec, remote.pageNumber, remote.newWindow);
            } else {
                scaled[i] = new LinkInfo(left, top, right, bottom);
            }
        }
        return scaled;
    }

    @Override
    public String toString() {
        // Used in the log and exception messages above.
        return getClass().getSimpleName() + ", article:" + (_article == null ? null : _article.getId()) + ", uri:" + _asset.uri
                + "#" + _asset.pageIndex + (_pageRegion != null ? ", region:" + _pageRegion : "") + (_vectorEnabled ? ", vector" : "");
    }
}
