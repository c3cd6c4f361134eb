/*
 * Draws an ImageView's content clipped to the largest circle that fits around its centre. When the
 * highlight is on, it then paints a half-transparent black disc of the same size over the image.
 * The clip path is rebuilt on every draw from the current size, so it follows resizes without a
 * size hook.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its image cropped to a circle. With the highlight on, the circle is
 * dimmed so that a control drawn over it (the splash screen's retry button) stands out.
 */
public class CircularImageView extends ImageView {

    private final Path _clipPath = new Path();
    private final Paint _highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _isHighlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0x80 out of 0xFF is about half opacity.
        _highlightPaint.setColor(Color.argb(0x80, 0, 0, 0));
    }

    public void setHightlightEnabled(boolean enabled) {
        // Redraws only when the flag actually changes.
        if (_isHighlightEnabled != enabled) {
            _isHighlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // Example: a 200 by 120 px view gives a centre at 100,60 and a radius of 60.
        final float radius = Math.min(cx, cy);
        _clipPath.reset();
        _clipPath.addCircle(cx, cy, radius, Path.Direction.CW);

        // Saving and restoring limits the clip to the image, so the highlight disc below is drawn
        // without it; the disc lies inside the same circle anyway.
        final int save = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);

        if (_isHighlightEnabled) {
            canvas.drawCircle(cx, cy, radius, _highlightPaint);
        }
    }
}
