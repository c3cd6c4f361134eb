/*
 * Base class for renderers that produce a RefCountedBitmap. renderAsync wraps the subclass's
 * render in a single ListenableFutureTask and queues it on a shared priority scheduler. It caches
 * the task so that repeated calls return the same future until that future completes or is
 * cancelled. A completion callback clears the cache. setLoadPriority must be called before
 * renderAsync, and calling it again while a task is pending passes the task to the scheduler with
 * the new priority. The layout and viewport methods do nothing here, so subclasses can override
 * them. The cached task and the priority are guarded by this object's monitor.
 */
package com.quaroria.jones.content;

import android.graphics.Rect;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.HorizontalJustification;
import com.quaroria.jones.articlemodel.ScalingBehavior;
import com.quaroria.jones.articlemodel.VerticalJustification;
import com.quaroria.jones.image.RefCountedBitmap;
import com.quaroria.jones.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer {

    private final PrioritizedTaskScheduler<LoadPriority,ListenableFutureTask<?>>
            _taskScheduler;

    /**
     * renderAsync throws while this is null.
     */
    private LoadPriority _loadPriority = null;
    /**
     * Non-null from the time a task is scheduled until it succeeds, fails or is cancelled.
     */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(
            FutureCallback<RefCountedBitmap> listener) {
        ListenableFuture<RefCountedBitmap> result;
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }
        ListenableFutureTask<RefCountedBitmap> task;
        // A pending task is reused, so its future is returned again; the listener passed on this
        // path is not attached to it.
        if (_renderTask != null) {
            task = _renderTask;
        } else {
            task = ListenableFutureTask
                    .create(new Callable<RefCountedBitmap>() {
                        @Override
                        public RefCountedBitmap call() throws Exception {
                            return render();
                        }
                    });
            // Make sure we clear the task so we don't leak memory!
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
                // Both callbacks run on whichever thread completes the task, through the direct
                // executor, and take this object's monitor via clearRenderTask.
                @Override
                public void onFailure(Throwable throwable) {
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap bitmap) {
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());
            if (listener != null) {
                Futures.addCallback(task, listener, MoreExecutors.directExecutor());
            }
            // The task is scheduled at the priority current at this moment; later changes are
            // handled in setLoadPriority.
            _taskScheduler.schedule(task, _loadPriority);
            _renderTask = task;
        }
        result = task;
        return result;
    }

    public synchronized void setLoadPriority(LoadPriority priority) {
        // Compares by reference, so setting the same priority again does nothing.
        if (priority != _loadPriority) {
            if (_renderTask != null) {
                _taskScheduler.schedule(_renderTask, priority);
            }
            _loadPriority = priority;
        }
    }

    /**
     * No-op hook, as are the other setters below.
     */
    public void setHorizontalJustification(
            HorizontalJustification horizontalJustification) {
        
    }

    public void setVerticalJustification(
            VerticalJustification verticalJustification) {
        
    }

    public void setWindowSize(Dimension windowSize) {
        
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        
    }

    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
        
    }

    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        
    }

    /**
     * By default the viewport is not scalable and getViewport returns null.
     */
    public boolean isViewportScalable() {
        return false;
    }

    public Rect getViewport() {
        return null;
    }

    public void setViewport(Rect viewport) {
        
    }

    public void unload() {
        
    }

    /**
     * cancel(true) may interrupt a running render. The field is cleared here as well, so the next
     * renderAsync call creates a fresh task.
     */
    public synchronized void cancel() {
        if (_renderTask != null) {
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

}
