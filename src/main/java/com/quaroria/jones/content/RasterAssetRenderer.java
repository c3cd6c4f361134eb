/*
 * Renders a raster asset by decoding the file at its URI path into a reference-counted bitmap
 * through the injected factory. The scheduler is only passed on to AbstractRenderer.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.articlemodel.RasterAsset;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.image.RefCountedBitmap;
import com.quaroria.jones.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

public class RasterAssetRenderer extends AbstractRenderer
{
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(final RasterAsset asset, final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> sched, final BitmapFactory bitmapFactory)
    {
        super(sched);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render()
    {
        // Only the path part of the URI is used, so the asset must refer to a local file.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
