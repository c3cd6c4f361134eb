package com.quaroria.jones.content;

import android.graphics.Rect;
import android.net.Uri;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.RasterAsset;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Use this factory to construct new IContent objects that can be placed on a CollectionPage.
 * Do not construct IContent objects manually (with the "new" keyword).
 */
@Singleton
public class ContentFactory {

    @Inject
    RendererFactory _rendererFactory;
    @Inject
    SignalFactory _signalFactory;

    @Inject
    public ContentFactory() {
    }

    /**
     * This method will create a crossfade view containing all the tile's content (foreground,
     * viewport, and background -- viewport may be null), and will create background and foreground
     * renderers for the asset that will be zoomed in to view the tile detail.
     *
     * @param context     Rendering context in which this view will be created.
     * @param article     Article containing these layers.
     * @param tile        Tile to build content model for.
     * @param anchorScale If the dynamic dimensions of the article's assets are not known at content
     *                    creation time, this scale factor is used during content validation to
     *                    ensure scroll anchoring is maintained.
     * @return A new crossfade view containing the tile's thumbnail and viewable asset content.
     */
    public CrossfadeView contentForTile(CollectionContext context, Article article, Tile tile,
                                        float anchorScale) {
        // Page index 0 and a null region select the whole-page path: the PDF branch then uses the
        // thumbnail as its same-size layer instead of rendering a region.
        return contentForTile(context, article, tile, 0, null, anchorScale);
    }

    /**
     * This method will create a crossfade view containing all the tile's content (foreground,
     * viewport, and background -- viewport may be null), and will create background and foreground
     * renderers for the asset that will be zoomed in to view the tile detail.
     *
     * @param context     Rendering context in which this view will be created.
     * @param article     Article containing these layers.
     * @param tile        Tile to build content model for.
     * @param pageIndex   Index of page in pdf to display.
     * @param region      Region of pdf page to display.
     * @param anchorScale If the dynamic dimensions of the article's assets are not known at content
     *                    creation time, this scale factor is used during content validation to
     *                    ensure scroll anchoring is maintained.
     * @return A new crossfade view containing the tile's thumbnail and viewable asset content.
     */
    public CrossfadeView contentForTile(CollectionContext context, Article article, Tile tile,
                                        int pageIndex, Rect region, float anchorScale) {
        // A null tile yields a null view rather than an exception, so callers must handle null
        // from either overload.
        if (tile == null) {
            return null;
        }

        // Get reference to thumbnail.
        RasterAsset thumbnail = tile.browseThumbnail instanceof RasterAsset
                ? (RasterAsset) tile.browseThumbnail
                : null;

        // Create crossfade based on asset type.
        CrossfadeView content;
        // Only raster and PDF content produce a view; any other content type, including null,
        // returns null.
        if (tile.content instanceof RasterAsset) {
            content = contentForRasterAsset(
                    context, article, (RasterAsset) tile.content, thumbnail, anchorScale);
        } else if (tile.content instanceof PdfAsset) {
            content = contentForPdfAsset(
                    context, article, tile, thumbnail, region, anchorScale);
        } else {
            content = null;
        }

        return content;
    }

    /**
     * Creates tile views for raster assets.
     *
     * @param context     Rendering context in which this view will be created.
     * @param article     Article containing these layers.
     * @param asset       Asset to display as this layer's content.
     * @param thumbnail   Asset to display as this layer's thumbnail. Can be null.
     * @param anchorScale If the dynamic dimensions of the article's assets are not known at content
     *                    creation time, this scale factor is used during content validation to
     *                    ensure scroll anchoring is maintained.
     * @return Crossfade view containing views of the asset.
     */
    private CrossfadeView contentForRasterAsset(CollectionContext context, Article article,
                                                RasterAsset asset, RasterAsset thumbnail,
                                                float anchorScale) {
        // Create an asset view to be used as the thumbnail.
        AssetView thumbView = null;

        if (thumbnail != null) {
            thumbView = new AssetView(
                    context,
                    thumbnail,
                    _rendererFactory.rendererForAsset(article, thumbnail),
                    LoadPriority.ContentType.TILE_BACKGROUND,
                    anchorScale,
                    1,
                    _signalFactory);
        }

        // Create an asset view for the foreground layer.
        AssetView assetView = new AssetView(
                context,
                asset,
                _rendererFactory.rendererForAsset(article, asset),
                LoadPriority.ContentType.TILE_FOREGROUND,
                anchorScale,
                1,
                _signalFactory);

        // And a crossfade view.
        CrossfadeView crossfadeView = new CrossfadeView(
                context.getActivity(),
                LoadPriority.ContentType.TILE_BACKGROUND,
                thumbView, assetView, null, _signalFactory, -1);

        return crossfadeView;
    }

    /**
     * Creates tile views for pdf assets.
     *
     * @param context     Rendering context in which this view will be created.
     * @param article     Article containing these layers.
     * @param tile        Tile to display as this layer's content.
     * @param thumbnail   Asset to display as this layer's thumbnail. Can be null.
     * @param region      Region of pdf page to display.
     * @param anchorScale If the dynamic dimensions of the article's assets are not known at content
     *                    creation time, this scale factor is used during content validation to
     *                    ensure scroll anchoring is maintained.
     * @return Crossfade view containing views of the asset.
     */
    private CrossfadeView contentForPdfAsset(CollectionContext context, Article article,
                                             Tile tile, RasterAsset thumbnail, Rect region, float anchorScale) {
        // Safe only because the caller dispatches here after an instanceof PdfAsset check on
        // tile.content.
        PdfAsset asset = (PdfAsset) tile.content;

        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s",
                asset.uri, thumbnail == null ? null : thumbnail.uri, region);

        Dimension articleDim = article.getDimensions();
        float scalingFactorAdjuster = 1;
        // Fit-to-screen articles scale against the tile's on-screen bounds, others against the
        // article width; for example, bounds 512 wide over a tile dimension of 2048 gives 0.25.
        if (article.isFitToScreen()) {
            scalingFactorAdjuster = tile.bounds.width() / (float) tile.dimensions.width;
        } else {
            scalingFactorAdjuster = articleDim.width / (float) tile.dimensions.width;
        }

        // A zero width in bounds or article dimensions would give a zero scale, so it falls back
        // to 1 and logs a warning. A zero tile.dimensions.width gives Infinity or NaN, which this
        // check does not catch.
        if (scalingFactorAdjuster == 0) {
            scalingFactorAdjuster = 1;
            DpsLog.w(DpsLogCategory.ARTICLE_VIEW,
                    "Scaling factor adjuster was calculated to be 0 for %s", asset.uri);
        }

        AssetView sameSizeView = null;
        // With a region, the same-size layer renders that region of the PDF itself at one eighth
        // of the adjusted scale; for example, 0.25 becomes 0.03125.
        if (region != null) {
            sameSizeView = new AssetView(
                    context,
                    asset,
                    _rendererFactory.rendererForPdfAsset(article, asset, false, region),
                    LoadPriority.ContentType.TILE_BACKGROUND,
                    anchorScale,
                    scalingFactorAdjuster / 8f,
                    _signalFactory);
        } else {
            // Without a region the same-size layer comes from the raster thumbnail and stays null
            // when there is none; CrossfadeView then receives a null first layer.
            if (thumbnail != null) {
                sameSizeView = new AssetView(
                        context,
                        thumbnail,
                        _rendererFactory.rendererForAsset(article, thumbnail),
                        LoadPriority.ContentType.TILE_BACKGROUND,
                        anchorScale,
                        scalingFactorAdjuster,
                        _signalFactory);
            }
        }

        AssetView backgroundView = null;
        // Fit-to-screen uses a plain AssetView. Other articles need PdfAssetView, whose
        // constructor takes a PdfAssetRenderer, so the renderer from rendererForPdfAsset is cast
        // and must be of that type.
        if (article.isFitToScreen()) {
            backgroundView = new AssetView(
                    context,
                    asset,
                    _rendererFactory.rendererForPdfAsset(article, asset, false, region),
                    LoadPriority.ContentType.TILE_FOREGROUND,
                    anchorScale,
                    scalingFactorAdjuster,
                    _signalFactory);
        } else {
            backgroundView = new PdfAssetView(
                    context,
                    asset,
                    (PdfAssetRenderer) _rendererFactory.rendererForPdfAsset(
                            article, asset, false, region),
                    LoadPriority.ContentType.TILE_FOREGROUND,
                    anchorScale,
                    scalingFactorAdjuster,
                    _signalFactory);
        }

        // Create an asset view for the viewport layer.
        AssetView viewportView = new AssetView(
                context,
                asset,
                _rendererFactory.rendererForPdfAsset(article, asset, true, region),
                LoadPriority.ContentType.TILE_VIEWPORT,
                anchorScale,
                scalingFactorAdjuster,
                _signalFactory);

        // And a crossfade view.
        CrossfadeView crossfadeView = new CrossfadeView(
                context.getActivity(),
                LoadPriority.ContentType.TILE_BACKGROUND,
                sameSizeView, backgroundView, viewportView, _signalFactory, -1);

        return crossfadeView;
    }

    /**
     * Creates the HTML view for an element's URI, handing over any pending named anchor.
     */
    public HtmlAssetView getContentForHtmlUri(CollectionContext context,
                                              CollectionElement element, Uri uri, boolean isMigrated) {
        DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
        HtmlAssetView view = new HtmlAssetView(
                context,
                element,
                uri,
                LoadPriority.ContentType.TILE_FOREGROUND,
                ((Article) element.getContentElement()).getAndResetNamedAnchor(),
                _signalFactory,
                isMigrated
        );
        return view;
    }
}
