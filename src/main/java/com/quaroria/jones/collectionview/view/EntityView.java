/*
 * A frame layout that turns any child's layout params of a foreign type into its own before each
 * measure pass, so FrameLayout's measuring always sees FrameLayout.LayoutParams.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The root view of one collection element (a browse page or an article) inside the collection
 * view. The element's controller stacks its content, splash screen, paywall and update pill in it.
 * A content controller may give its view plain ViewGroup.LayoutParams once it is added
 * (setMaxDimensions); they are taken as FrameLayout.LayoutParams of the same size.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Checked on every pass, because a child's params can be replaced after it is added. The
        // converted params keep the width and height, and the FrameLayout-only fields take their
        // defaults.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!checkLayoutParams(child.getLayoutParams())) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
