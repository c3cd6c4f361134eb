/*
 * Draws a translucent circle filling the shorter side of the view while it is pressed or focused,
 * redraws on each drawable state change, and reports itself to accessibility services as a button.
 */
package com.quaroria.jones.collectionview.pinning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * The round touch target of the pin button. It shows a shaded circle while pressed or focused;
 * the pin icon and the progress wheel are separate views drawn above it.
 */
public class CircleButton extends View {

    /**
     * ARGB value for translucent black.
     */
    private static final int HIGHLIGHT_COLOR = 0x33000000;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        _paint.setColor(HIGHLIGHT_COLOR);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed and focused are drawable states; without this redraw the circle would not follow
        // them.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isPressed() || isFocused()) {
            // The radius is half the shorter side: a view 48 by 40 pixels gets a circle of radius
            // 20 centred at (24, 20).
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, _paint);
        }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Lets accessibility services announce it as a button, though it extends View.
        return Button.class.getName();
    }
}
