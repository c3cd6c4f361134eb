/*
 * Hands out renderers for article assets and owns the queues they run on. PDF assets get a
 * PdfAssetRenderer on the PDF scheduler, and raster assets get a RasterAssetRenderer on the raster
 * scheduler. Both schedulers share one background executor. releaseResources cancels queued work
 * on both, then queues a release of the PDF library's resources on the PDF scheduler.
 */
package com.quaroria.jones.content;

import android.graphics.Rect;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.RasterAsset;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.pdf.PdfLibrary;
import com.quaroria.jones.pdf.PdfManager;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.PrioritizedTaskScheduler;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory
{
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;
    private final BackgroundExecutor _executor;

    @Inject
    PdfManager _pdfManager;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    ThreadUtils _threadUtils;
    
    @Inject
    FileUtils _fileUtils;

    @Inject
    public RendererFactory(final BackgroundExecutor executor)
    {
        _executor = executor;
        // Two separate schedulers keep PDF and raster work in their own queues on top of the same
        // executor.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);        
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
    }

    /**
     * Chooses a renderer by runtime type. A PDF renderer built here has vector rendering off and
     * no page region. Any other type throws IllegalArgumentException. A null asset fails both
     * instanceof tests and then throws NullPointerException at getClass().
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset)
    {
        AbstractRenderer renderer = null;
        if (asset instanceof PdfAsset)
        {
            renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils);
            // Only the PDF branch sets the declared size. The raster renderer gets none.
            renderer.setContentDeclaredSize(asset.size);
        }    
        else if (asset instanceof RasterAsset)
        {
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        }
        else
        {
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean vectorEnabled, Rect pageRegion)
    {
        AbstractRenderer renderer = null;
        // Same as the PDF branch of rendererForAsset, except that the caller picks vector
        // rendering and the page region.
        renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, _pdfManager, vectorEnabled, pageRegion, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    /**
     * Cancels pending render tasks and releases the PDF library's resources
     * from a task on the PDF scheduler.
     */
    public void releaseResources()
    {
        // Queued tasks are cancelled first, so the release task scheduled below is not left
        // waiting behind render work that will no longer be used.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();
        PdfLibrary pdfLib = _pdfManager.getPdfLibrary();
        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(pdfLib));
        // The release runs as a task on the PDF scheduler rather than directly, so it stays in the
        // same queue as PDF render tasks.
        _pdfScheduler.schedule(task, null);
    }
    
    /**
     * Static, so the callable holds only the library and no reference to the factory. It returns
     * true once release finishes; any exception is recorded in the task's future.
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib)
    {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception
            {
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
