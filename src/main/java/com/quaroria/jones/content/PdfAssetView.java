/*
 * Shows a rendered region of a PDF page and makes the page's hyperlinks tappable. On the first
 * bitmap posted, the page's links are clipped to the renderer's sub-page region, shifted into that
 * region's coordinates and copied. Every later scaling change recomputes their scaled rectangles.
 * A single tap is tested against those rectangles: external links go to the navigation controller
 * as URIs and internal links as navto page jumps. When a preference flag is set, link outlines are
 * drawn into each bitmap before it is handed to AssetView.
 */
package com.quaroria.jones.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.RefCountedBitmap;
import com.quaroria.jones.image.RefCountedPdfBitmap;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.PreferencesService;

import java.util.ArrayList;

import javax.inject.Inject;

public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener
{
    private final PdfAsset _pdfAsset;
    /**
     * The constructor stores a copy of the renderer's rectangle, so this view's clipping stays
     * fixed even if that rectangle is later changed.
     */
    private final RectF _subPageRegion;
    /**
     * Read once at construction. When true, every posted bitmap gets its links outlined.
     */
    private final boolean _hyperlinkOutlinerEnabled;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Makes postBitmap fetch the links only once. It is read and cleared inside that synchronized
     * method.
     */
    private boolean _firstPostBitmap = true;

    /**
     * Holds links clipped to the sub-page region, in region-relative unscaled coordinates, each
     * with a scaledRect in view pixels. It stays null until the first bitmap is posted, so earlier
     * taps are not handled.
     */
    private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;

    /**
     * The same instance serves as both the gesture listener and the double-tap listener, through
     * the two getters below.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        // Follow OnGestureListener spec: onDown() must be implemented & return true
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            boolean handled = false;

            if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty())
            {
                int[] currentLocation = new int[2];
                // Raw event coordinates are screen-absolute. Subtracting the view's screen origin
                // makes them view-local, like scaledRect. For example, raw (500, 300) with the
                // view at (100, 50) gives (400, 250).
                PdfAssetView.this.getLocationOnScreen(currentLocation);
                PointF point = new PointF();
                point.x = e.getRawX() - currentLocation[0];
                point.y = e.getRawY() - currentLocation[1];

                // The loop does not stop at the first hit: overlapping links that all contain the
                // point each fire.
                for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++)
                {
                    LinkInfo link = _hyperLinksInSubPageRegion.get(i);
                    RectF rect = link.scaledRect;
                    if (rect != null && rect.contains(point.x, point.y))
                    {
                        if (link instanceof LinkInfoExternal)
                        {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", ((LinkInfoExternal) link).url);
                            Uri uri = Uri.parse(((LinkInfoExternal) link).url);
                            _context.getNavigationController().handleUri(null, uri, true);
                            handled = true;
                        }
                        else if (link instanceof LinkInfoInternal)
                        {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.", ((LinkInfoInternal) link).pageNumber);
                            String navto = "navto://relative/current#" + Integer.toString(((LinkInfoInternal) link).pageNumber);
                            _context.getNavigationController().handleNavToUri(Uri.parse(navto));
                            handled = true;
                        }
                        else if (link instanceof LinkInfoRemote)
                        {
                            //TODO: handle remote hyper link here
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.", ((LinkInfoRemote) link).fileSpec, ((LinkInfoRemote) link).pageNumber);
                        } else {
                            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s" + link.toString());
                        }
                    }
                }
            }
            // Stays false when no external or internal link matched, including a tap on a remote
            // link, which is only logged. The tap is then reported as unhandled.
            return handled;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return this._gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return this._gestureListener;
    }

    public PdfAssetView(final CollectionContext context, final PdfAsset asset, final PdfAssetRenderer renderer, final LoadPriority.ContentType contentClass,
            float anchorScale, float scalingFactorAdjuster, final SignalFactory signalFactory)
    {
        super(context, asset, renderer, contentClass, anchorScale, scalingFactorAdjuster, signalFactory);
        _pdfAsset = asset;
        _subPageRegion = new RectF(renderer.getSubPageRegion());
        // Defaults to false when the preference is absent.
        _hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean reRender)
    {
        // The base call comes first, so updateHyperLinks reads whatever _scalingFactor the base
        // class holds after this change.
        super.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, reRender);
        updateHyperLinks();
    }

    @Override
    protected synchronized void postBitmap(RefCountedBitmap bitmap)
    {
        // The links are computed before the outline step below, so the very first bitmap is
        // outlined too.
        if (_firstPostBitmap)
        {
            _firstPostBitmap = false;
            //fetch hyper links from PDF
            fetchAndUpdateHyperLinks();
        }

        // Assumes the renderer posts only RefCountedPdfBitmap. Any other subtype would throw
        // ClassCastException here.
        RefCountedPdfBitmap pdfBitmap = (RefCountedPdfBitmap) bitmap;

        if (_hyperlinkOutlinerEnabled)
        {
            // Outlines are painted into the bitmap's own pixels before it is handed on, so
            // everything downstream sees them.
            outlinePdfHyperlink(pdfBitmap);
        }

        super.postBitmap(pdfBitmap);
    }

    /**
     * Does nothing when the asset or its link array is null, and the list then stays null. Each
     * run replaces the list with a new one.
     */
    private void fetchAndUpdateHyperLinks()
    {
        if (_pdfAsset != null && _pdfAsset.hyperLinks != null)
        {
            _hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();

            LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;
            for (int i = 0; i < hyperLinksInPage.length; i++)
            {
                LinkInfo link = hyperLinksInPage[i];
                // The link rect is copied so that intersect below does not change the asset's own
                // link rectangle.
                RectF rect = new RectF(link.rect);

                // intersect() shrinks rect to the overlap in place. A link that is only partly
                // inside is clipped to the region's edge. An empty region stands for the whole page.
                if (_subPageRegion.isEmpty() || rect.intersect(this._subPageRegion))
                {
                    //the link is located in the sub-page region, so work out the new location of
                    //this link in the sub-page. The link might be partially contained in the sub-page
                    rect.offset(-_subPageRegion.left, -_subPageRegion.top);
                    // With a region of (100,200,400,600) and a link at (50,250,150,300), intersect
                    // leaves (100,250,150,300) and the offset gives (0,50,50,100), which is what
                    // is stored.
                    _hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(link, rect));
                }
            }
            // Scales the new links at once, so taps work without waiting for a scaling change.
            updateHyperLinks();
        }
    }

    /**
     * Multiplies each region-relative rect by _scalingFactor into scaledRect. For example, factor
     * 2 turns (0,50,50,100) into (0,100,100,200). Only the copied LinkInfo objects are changed,
     * never the asset's originals.
     */
    private void updateHyperLinks()
    {
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty())
        {
            for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++)
            {
                LinkInfo link = _hyperLinksInSubPageRegion.get(i);
                RectF origRect = link.rect;
                RectF adjRect = new RectF(origRect.left * _scalingFactor, origRect.top * _scalingFactor, 
                        origRect.right * _scalingFactor, origRect.bottom * _scalingFactor);
                link.scaledRect = adjRect;
            }
        }
    }

    private void outlinePdfHyperlink(RefCountedPdfBitmap pdfBitmap)
    {
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() && pdfBitmap != null)
        {
            Bitmap bitmap = pdfBitmap.getBitmap();
            // Canvas(Bitmap) throws IllegalStateException for an immutable bitmap, so the
            // renderer's bitmaps must be mutable when outlining is on.
            Canvas canvas = new Canvas(bitmap);
            for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++)
            {
                LinkInfo link = _hyperLinksInSubPageRegion.get(i);
                if (link.scaledRect != null)
                {
                    Paint paint = new Paint();
                    paint.setColor(Color.BLUE);
                    paint.setStrokeWidth(2);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(link.scaledRect.left, link.scaledRect.top, link.scaledRect.right, link.scaledRect.bottom, paint);
                }
            }
        }
    }
    
    /**
     * Builds a new link of the same subtype with the given rect, keeping its URL, page number or
     * remote fields. An unknown subtype is logged and yields null.
     */
    private LinkInfo copyLinkInfoWithNewRect(LinkInfo link, RectF rect)
    {
        LinkInfo linkInfo = null;
        if (link instanceof LinkInfoExternal)
        {
            linkInfo = new LinkInfoExternal(rect.left, rect.top, rect.right, rect.bottom, ((LinkInfoExternal)link).url);
        }
        else if (link instanceof LinkInfoInternal)
        {
            linkInfo = new LinkInfoInternal(rect.left, rect.top, rect.right, rect.bottom, ((LinkInfoInternal)link).pageNumber);
        }
        else if (link instanceof LinkInfoRemote)
        {
            linkInfo = new LinkInfoRemote(rect.left, rect.top, rect.right, rect.bottom, 
                    ((LinkInfoRemote)link).fileSpec, ((LinkInfoRemote)link).pageNumber, ((LinkInfoRemote)link).newWindow);
        }
        else
        {
            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
        }
        return linkInfo;
    }
}
