/*
 * FrameLayout that lists its visible children for accessibility from the last-added to the first,
 * so the topmost-drawn child comes first. A visible child that is not important for accessibility
 * contributes its own descendants in its place. Hidden and gone children are left out entirely.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Content view for CollectionDrawerLayout. Reports its visible children for accessibility
 * in reverse order.
 */
public class CollectionDrawerLayoutContentView extends FrameLayout {

    public CollectionDrawerLayoutContentView(Context context) {
        super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        int childCount = getChildCount();
        // The loop runs backwards; with children A, B, C, the order reported is C, B, A.
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                if (child.isImportantForAccessibility()) {
                    childrenForAccessibility.add(child);
                } else {
                    child.addChildrenForAccessibility(childrenForAccessibility);
                }
            }
        }
    }
}
