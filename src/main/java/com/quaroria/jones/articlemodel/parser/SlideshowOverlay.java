/*
 * Data for a slideshow overlay. Public fields hold its playback and gesture settings with the
 * defaults shown, while assets and layout start null until assigned. The nested Button and Layout
 * types group a display area with its buttons. Each button carries three id strings, a stop flag
 * and bounds as an Android Rect.
 */
package com.quaroria.jones.articlemodel.parser;

import android.graphics.Rect;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {
    public SlideshowOverlay(String id) {
        super(id);
    }

    static final class Button {
        public String targetId;
        public String defaultId;
        public String selectedId;
        public boolean stopEnabled;
        public Rect bounds;
    }

    static final class Layout {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0.0f;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2.0f;
    public boolean autoPlayStopAtLast = false;
    public LinkedHashMap<String, Asset> assets;
    public Layout layout;
}
