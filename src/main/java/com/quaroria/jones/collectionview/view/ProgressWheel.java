/*
 * Draws a ring with a faint rim and a white arc, and drives its own animation from onDraw. Each
 * frame measures the time since the last one, then either advances the spin angle or moves the
 * drawn fraction toward the target. It asks for another frame while motion is left and the view is
 * visible. The setters only change the target and invalidate, so all stepping happens while
 * drawing. Nothing clears _isDeterminate, so once determinate the wheel never spins again.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress indicator. It spins while no progress is known (indeterminate); once a
 * progress fraction (0 to 1) is set it becomes determinate and its arc grows towards that value.
 */
public class ProgressWheel extends View {

    /** Told about the drawn progress. */
    public interface ProgressCallback {
        /** The drawn progress changed to this fraction. */
        void onProgressUpdate(float fraction);

        /** The wheel drew a determinate arc for the first time. */
        void onStartedDrawingDeterminateProgress();
    }

    /**
     * 230 degrees a second makes a full turn in about 1.57 s.
     */
    private static final float SPIN_DEGREES_PER_SECOND = 230f;
    private static final float SPIN_ARC_DEGREES = 90f;
    /** How fast the drawn arc catches up with the set progress, in fractions per second. */
    private static final float PROGRESS_PER_SECOND = 1.5f;
    /**
     * Converted to pixels with the screen density in the constructor.
     */
    private static final float BAR_WIDTH_DP = 3f;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();

    private ProgressCallback _callback;
    private boolean _isDeterminate = false;
    /**
     * Ensures onStartedDrawingDeterminateProgress fires only once per view.
     */
    private boolean _hasDrawnDeterminate = false;
    private float _targetProgress = 0f;
    private float _drawnProgress = 0f;
    private float _spinAngle = 0f;
    /**
     * Zero means no frame is being timed, so the next frame steps by nothing and only records the
     * time.
     */
    private long _lastFrameTime = 0L;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: at density 2.0, the bar is 6 px wide.
        final float barWidth = BAR_WIDTH_DP * context.getResources().getDisplayMetrics().density;
        _barPaint.setColor(Color.WHITE);
        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(barWidth);
        _barPaint.setStrokeCap(Paint.Cap.ROUND);
        _rimPaint.setColor(Color.argb(0x44, 0xFF, 0xFF, 0xFF));
        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(barWidth);
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    public boolean isDeterminate() {
        return _isDeterminate;
    }

    /** Makes the wheel determinate and animates the arc to the given fraction. */
    public void setProgress(float fraction) {
        _isDeterminate = true;
        // Values outside 0 to 1 are clamped: for example, 1.3 draws a full ring and -0.2 draws
        // none.
        _targetProgress = clamp(fraction);
        invalidate();
    }

    /** Makes the wheel determinate and draws the given fraction at once, without animating. */
    public void setImmediateProgress(float fraction) {
        _isDeterminate = true;
        _targetProgress = clamp(fraction);
        _drawnProgress = _targetProgress;
        if (_callback != null) {
            // Reported here because onDraw only reports when the drawn value moves, and it already
            // equals the target.
            _callback.onProgressUpdate(_drawnProgress);
        }
        invalidate();
    }

    private static float clamp(float fraction) {
        return Math.max(0f, Math.min(1f, fraction));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // bar inside the square.
        final float inset = _barPaint.getStrokeWidth() / 2f;
        final float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // Centres the largest square that fits inside the padding. Example: 300 by 200 px with no
        // padding gives size 200, left 50 and top 0.
        final float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        final float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        _bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        final long now = SystemClock.uptimeMillis();
        // After a pause, the first frame steps by zero, so the arc does not jump by the length of
        // the pause.
        final float elapsedSeconds = _lastFrameTime == 0L ? 0f : (now - _lastFrameTime) / 1000f;
        _lastFrameTime = now;

        canvas.drawArc(_bounds, 0, 360, false, _rimPaint);
        boolean animating;
        if (_isDeterminate) {
            if (!_hasDrawnDeterminate) {
                _hasDrawnDeterminate = true;
                if (_callback != null) {
                    _callback.onStartedDrawingDeterminateProgress();
                }
            }
            if (_drawnProgress != _targetProgress) {
                // Example: at 16 ms a frame the step is 1.5 * 0.016 = 0.024, so going from 0 to 1
                // takes about 0.67 s. The min and max stop the arc from overshooting the target in
                // either direction.
                final float step = PROGRESS_PER_SECOND * elapsedSeconds;
                _drawnProgress = _drawnProgress < _targetProgress
                        ? Math.min(_targetProgress, _drawnProgress + step)
                        : Math.max(_targetProgress, _drawnProgress - step);
                if (_callback != null) {
                    _callback.onProgressUpdate(_drawnProgress);
                }
            }
            // Starts at -90 degrees, the top of the ring, and grows clockwise.
            canvas.drawArc(_bounds, -90, _drawnProgress * 360f, false, _barPaint);
            animating = _drawnProgress != _targetProgress;
        } else {
            // The modulo keeps the angle within 0 to 360.
            _spinAngle = (_spinAngle + SPIN_DEGREES_PER_SECOND * elapsedSeconds) % 360f;
            canvas.drawArc(_bounds, _spinAngle - 90, SPIN_ARC_DEGREES, false, _barPaint);
            animating = true;
        }

        // Frames stop once the arc reaches the target or the view is hidden. Resetting the time
        // makes the first frame after a restart step by zero.
        if (animating && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        } else {
            _lastFrameTime = 0L;
        }
    }
}
