/*
 * Drives a ProgressWheel from an Operation with the same signal pattern as the progress bar:
 * handlers set _needsProgressUpdate and post one coalesced UI-thread update. A computed progress
 * of -1 means the wheel is left as it is. setOperation also requests an immediate first update
 * that skips animation, and it runs that update through runOnUiThread rather than posting it.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel {
    private Operation<OperationProgress> _operation;
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
    /**
     * Set by setOperation and cleared only by the first update that has a real progress value, so
     * setImmediateProgress is used once for each operation.
     */
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);
    @Inject ThreadUtils _threadUtils;

    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_needsProgressUpdate.getAndSet(false)) {
                Operation<OperationProgress> operation = _operation;
                if (operation != null) {
                    float progress;
                    // A completed operation fills a determinate wheel to 1; otherwise progress is
                    // read only while the operation is active.
                    if (operation.getState() == OperationState.COMPLETED && isDeterminate()) {
                        progress = 1;
                    } else if (operation.isActive()) {
                        OperationProgress downloadProgress = operation.getProgress();
                        // Passed through as a fraction, not scaled to 100 as in the bar; null
                        // progress gives -1.
                        progress = downloadProgress == null ? -1 : (float) downloadProgress.getProgressPercent();
                    } else {
                        progress = -1;
                    }
                    // A negative value leaves the wheel untouched and keeps the immediate flag
                    // pending for the next real value.
                    if (progress >= 0) {
                        if (_needsImmediateProgressUpdate.getAndSet(false)) {
                            //Bypass the animation if we are setting for the 1st time.
                            setImmediateProgress(progress);
                        } else {
                            setProgress(progress);
                        }
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            if(!_needsProgressUpdate.getAndSet(true)) {
                //Only post if no update is already pending.
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            if (operation.isDone() && !_needsProgressUpdate.getAndSet(true)) {
                //Only post if no update is already pending.
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    public synchronized void setOperation(Operation<OperationProgress> operation) {
        if (_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }
        _operation = operation;
        if (_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
            // Both flags are set before running the runnable, so its getAndSet check passes; when
            // the new operation is null, no update runs and the wheel keeps its last value.
            _needsProgressUpdate.set(true);
            _needsImmediateProgressUpdate.set(true);
            _threadUtils.runOnUiThread(_updateProgressRunnable);
        }
    }
}
