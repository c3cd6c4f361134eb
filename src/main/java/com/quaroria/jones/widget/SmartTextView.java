/*
 * A TextView that draws anti-aliased, subpixel text, limits its line count to what the measured
 * height holds, and hides itself when its text is empty; setText requests a new layout, so
 * onMeasure runs again after each change.
 */
package com.quaroria.jones.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SmartTextView extends TextView {

    public SmartTextView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        init();
    }

    public SmartTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init();
    }

    public SmartTextView( Context context ) {
        super( context );
        init();
    }

    private void init() {
        setPaintFlags( getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // This is the height from the measure spec in pixels, not a count of lines.
        int lines = MeasureSpec.getSize( heightMeasureSpec );

        // Calculate amount of lines that will fit in height
        float newlines = ( lines + getLineSpacingExtra() ) / getLineHeight();

        // If more than one line fits, limit the text to that many lines
        if ( newlines > 1 ) {
            // Casting truncates: 100px height, 4 extra spacing and 26 line height give 4.0, so
            // four lines; a value of exactly 1 changes nothing.
            setMaxLines( ( int ) newlines );
        }

        // Not even one full line fits: hide the text but keep its space
        else if ( newlines < 1 ) {
            setVisibility( View.INVISIBLE );
        }

        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    @Override
    public void setText( CharSequence text, BufferType type ) {
        super.setText( text, type );
        if ( text == null || text.length() == 0 ) {
            // GONE also frees the view's layout space, unlike INVISIBLE.
            setVisibility( View.GONE );
        } else {
            setVisibility( View.VISIBLE );
        }

        requestLayout();
    }
}
