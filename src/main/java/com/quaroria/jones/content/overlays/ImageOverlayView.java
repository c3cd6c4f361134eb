/*
 * Draws an image or PDF asset inside an overlay's bounds, in one of two modes chosen at
 * construction. With asset scaling on, sizing and drawing are left entirely to AssetView.
 * Otherwise the constructor builds the screen rect, crop box and declared dimensions and
 * configures the renderer with them. onSizeChanged keeps the screen rect and the renderer window
 * in step with the real view size. onDraw adopts any newly posted bitmap, calls updateRects to
 * place it, and then draws the bitmap or a fill colour, sharing _postedBitmap, _canvasBitmap,
 * _canvasBitmapRect and _scalingFactor with AssetView.
 */
package com.quaroria.jones.content.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.ImageOverlay;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.RasterAsset;
import com.quaroria.jones.articlemodel.ScalingBehavior;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.content.AbstractRenderer;
import com.quaroria.jones.content.AssetView;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.RefCountedPdfBitmap;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final ImageOverlay _overlay;

    /**
     * When true, the five rect and dimension fields below stay null and onSizeChanged and onDraw
     * defer to AssetView, so updateRects and paintBackgroundColor are reached only when this is
     * false.
     */
    private final boolean _useAssetScaling;
    private final Rect _screenRect;
    /**
     * Starts at the asset's declared size; updateRects may overwrite it with the crop box reported
     * by a rendered PDF bitmap, and that value stays for later draws.
     */
    private final Rect _cropBox;
    private final Rect _overlayRect;
    private final Dimension _overlayDimensions;
    private final Dimension _assetDimensions;

    public ImageOverlayView(final CollectionContext context, final CollectionElement collectionElement, final Article article,
                            final ImageOverlay overlay, final Asset asset, final AbstractRenderer renderer,
                            LoadPriority.ContentType contentType, float anchorScalingFactor, SignalFactory signals, boolean useAssetScaling) {
        super(context, asset, renderer, contentType, anchorScalingFactor, 1f, signals);

        // These checks run only after the superclass has been built, because the super call must
        // come first; a null overlay still throws before any of its fields is read.
        if (article == null) {
            throw new IllegalArgumentException("Article is null");
        }

        if (overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;

        if (_useAssetScaling) {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;

        } else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();

            _screenRect.set(0, 0, _overlay.bounds.width(), _overlay.bounds.height());
            _overlayDimensions = new Dimension(_overlay.bounds.width(), _overlay.bounds.height());

            // Raster assets take their size from overlay.asset and must declare one, or
            // construction fails; other assets use the size of the asset passed in.
            if (_asset instanceof RasterAsset) {
                if (overlay.asset.size != null) {
                    _cropBox.set(0, 0, overlay.asset.size.width, overlay.asset.size.height);
                    _assetDimensions = new Dimension(overlay.asset.size.width, overlay.asset.size.height);

                } else {
                    throw new IllegalArgumentException("pdfAsset size is null");
                }
            } else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            // Fits the whole asset inside the overlay, e.g. overlay 400x300 and asset 800x900 give
            // min(0.5, 0.333) = 0.333. With NONE the adjuster keeps the value it got from
            // AssetView.
            if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
                _scalingFactorAdjuster = Math.min(_overlayDimensions.width / (float) _assetDimensions.width, _overlayDimensions.height
                    / (float) _assetDimensions.height);
            }

            // The renderer is given the same scaling behaviour, declared size, window and
            // justification that updateRects uses, so rendered content and on-screen placement
            // agree.
            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (_useAssetScaling) {
            super.onSizeChanged(w, h, oldw, oldh);

        } else {
            // The screen rect now follows the actual view size, replacing the bounds-based size
            // set in the constructor, and the renderer window is updated to match.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));

            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true,
                _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (_useAssetScaling) {
            super.onDraw(canvas);

        } else {
            // A newly posted bitmap replaces the one being drawn; the old one is released first,
            // so its reference is not dropped without a release.
            if (_postedBitmap != null) {
                if (_canvasBitmap != null) {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }

            // When the viewport is scalable, a bitmap is drawn only while the view is scaled away
            // from the anchor factor and the bitmap was rendered at the current factor over a
            // non-empty rect; every other case clears the canvas.
            if(_renderer.isViewportScalable()){
                //viewport scaling enabled for this overlay
                if (
                    _canvasBitmap != null && //there is a _canvasBitmap
                    _canvasBitmap.getDrawRect() != null && //the bitmap was drawn over a specific rect
                  !_canvasBitmap.getDrawRect().isEmpty() && //it wasn't drawn over a blank rect
                    _scalingFactor != _anchorScalingFactor && // the view is currently being scaled
                    _canvasBitmap.getScalingFactor()== _scalingFactor // the canvas bitmap was created at the correct scaled resolution
                  ){
                        updateRects(_canvasBitmap.getDrawRect());
                        canvas.drawBitmap(_canvasBitmap.getBitmap(),null, _canvasBitmapRect, null);
                }else{
                    // Colour 0 is fully transparent, so nothing stale shows while no bitmap
                    // matches.
                    canvas.drawColor(0);
                }
            }else{
                //viewport scaling disabled for this overlay
                Rect sourceRect;
                // Without a bitmap the current viewport positions the fill; a null or empty source
                // rect makes updateRects fall back to the overlay rect's origin.
                if(_canvasBitmap==null){
                    sourceRect = _currentViewport;
                }else{
                    sourceRect = _canvasBitmap.getDrawRect();
                }
                updateRects(sourceRect);


                // Paints only the area around the overlay rect. Inside it, either the bitmap is
                // drawn or, failing that, the bitmap rect is clipped and filled with the PDF
                // background colour; that clip stays on the canvas for the rest of this draw.
                paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

                if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                    canvas.drawColor(_overlay.pdfBackgroundColor);
                }
            }
        }
    }

    /**
     * Splits the canvas outside overlayRect into four bands. Above and below span the full width,
     * while left and right span only the overlay's height, so no corner is painted twice. E.g.
     * canvas 1000x800 and overlay (100,50,900,750) give above (0,0,1000,50), below
     * (0,750,1000,800), left (0,50,100,750) and right (900,50,1000,750). A band of zero size, such
     * as an overlay touching the top edge, is skipped.
     */
    private void paintBackgroundColor(Canvas canvas, Rect overlayRect, int backgroundColor) {

        _background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
        _background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
        _background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);

        _background.paint.setColor(backgroundColor);

        if (!_background.above.isEmpty())
            canvas.drawRect(_background.above, _background.paint);
        if (!_background.left.isEmpty())
            canvas.drawRect(_background.left, _background.paint);
        if (!_background.right.isEmpty())
            canvas.drawRect(_background.right, _background.paint);
        if (!_background.bottom.isEmpty())
            canvas.drawRect(_background.bottom, _background.paint);
    }

    /**
     * Holds rects and a paint that are reused on every draw, so painting the background allocates
     * nothing per frame.
     */
    private class Background {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final Paint paint = new Paint();
    }

    private final Background _background = new Background();

    /**
     * Computes _overlayRect from the screen size, crop box, scaling behaviour, current scaling
     * factor and justification. It then places _canvasBitmapRect at the later of the overlay
     * origin and the source rect origin, sizing it from the bitmap pixels or the overlay rect.
     * Last, it may snap near-edge values onto the screen edges.
     */
    private void updateRects(final Rect sourceRect) {
        Rect bitmapCropBox = null;
        // Only a PDF bitmap that actually holds pixels supplies a crop box; an empty one leaves
        // the previous _cropBox in place.
        if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
            bitmapCropBox = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
        }

        if (bitmapCropBox != null && !bitmapCropBox.isEmpty() ) {
            _cropBox.set(bitmapCropBox);
        }

        _overlayRect.set(PdfUtils.calculateOverlayRect(
            new Dimension(_screenRect.width(), _screenRect.height()),
            new Dimension(_cropBox.width(), _cropBox.height()), _overlay.scalingBehavior,
            _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification));

        int tx = _overlayRect.left;
        int ty = _overlayRect.top;
        // Each origin coordinate takes the larger value, e.g. overlay left 40 with source left 120
        // gives tx 120, while source left 0 keeps 40.
        if (sourceRect != null && !sourceRect.isEmpty()) {
            tx = Math.max(tx, sourceRect.left);
            ty = Math.max(ty, sourceRect.top);

        }

        if(_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap!=null && _canvasBitmap.getBitmap()!=null){
            //PDF assets may NOT know their density until the viewport gets rendered. Image assets 'know' their density all along.
            _canvasBitmapRect.set(tx, ty, (_canvasBitmap.getBitmap().getWidth() + tx), (_canvasBitmap.getBitmap().getHeight() + ty));
        }else{
            // Otherwise the bitmap is stretched to the overlay rect's size, offset to tx, ty.
            _canvasBitmapRect.set(tx, ty, (_overlayRect.width() + tx), (_overlayRect.height() + ty));
        }


        // Applies only for ISOMORPHIC overlays whose size equals the asset's declared size, with a
        // crop box within 2 px of that size. Each edge within 2 px of the matching screen edge is
        // moved onto it, e.g. a right edge of 498 on a 500-wide screen becomes 500.
        if ((_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC &&
                _overlayDimensions.equals(_assetDimensions)) &&
                (Math.abs(_assetDimensions.width - _cropBox.width()) < 3) &&
                (Math.abs(_assetDimensions.height - _cropBox.height()) < 3)) {

            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;

            // The overlay rect takes the snapped rect, so the background bands painted afterwards
            // meet the bitmap exactly.
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }
}
