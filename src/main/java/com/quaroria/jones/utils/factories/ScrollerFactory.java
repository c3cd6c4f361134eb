/*
 * Singleton injectable that builds a new OverScroller for the given Context on every call, so
 * callers never share scroll state.
 */
package com.quaroria.jones.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {

    @Inject
    public ScrollerFactory() {
    }

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
