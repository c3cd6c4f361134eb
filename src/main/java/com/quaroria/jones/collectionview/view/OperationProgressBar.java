/*
 * Shows an Operation's progress on a ProgressBar, driven by the operation's progress and
 * state-change signals. The handlers only set the shared _needsProgressUpdate flag and post one
 * update runnable to the UI thread, so a burst of signals collapses into a single redraw that
 * reads the latest operation. setOperation moves both handlers from the previous operation to the
 * new one and then forces an update.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar {
    private Operation<OperationProgress> _operation;
    /**
     * True while an update is posted but has not yet run; the runnable clears it before reading
     * the operation.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
    @Inject ThreadUtils _threadUtils;

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_needsProgressUpdate.getAndSet(false)) {
                // Read once into a local so that the null check and the reads below use the same
                // operation.
                Operation<OperationProgress> operation = _operation;
                if (operation == null || operation.isDone()) {
                    setVisibility(View.INVISIBLE);
                } else {
                    OperationProgress downloadProgress = operation.getProgress();
                    // The percent value is a fraction scaled by 100: 0.456 gives 45.6, which
                    // rounds to 46; null progress gives 0, which shows the indeterminate style.
                    int progress = downloadProgress == null ? 0 : (int)Math.round(downloadProgress.getProgressPercent() * 100);
                    setIndeterminate(progress == 0);
                    // The bar hides at 100, so 0.996 rounds to 100 and hides it.
                    setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
                    setProgress(progress);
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
            // State changes trigger a redraw only once the operation is done, which hides the bar.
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
        }
        // Runs even when the new operation is null, so the bar is hidden after it is cleared.
        _progressChangeHandler.onDispatch(_operation);
    }
}
