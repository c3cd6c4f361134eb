/*
 * Holds a card layout reduced to plain numbers, as public mutable fields: overall and internal
 * size, margins, padding, four borders, one metadata group with three text fields, and one image.
 * Nested value classes group those measurements, and blueprint holds the
 * CardTemplate.CardBlueprint alongside them. The initialized flag and the distillationComplete
 * signal let the code that fills the fields mark and announce completion; nothing in this class
 * sets or dispatches them.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.signal.SignalFactory;

import javax.inject.Inject;

public class DistilledCardTemplate {
    @Inject static SignalFactory _signalFactory;

    public boolean initialized = false;
    /**
     * Created for each instance from the static _signalFactory during construction. If static
     * injection has not yet run, the factory is null and the constructor throws
     * NullPointerException.
     */
    public SignalFactory.SignalImpl<Void> distillationComplete = _signalFactory.createSignal();

    public static class DistilledBorder {
        public int color;
        public int stroke;
    }

    public static class DistilledTextField {
        public int marginTop;
        public int marginLeft;
        public int marginRight;
        public int marginBottom;
        public int paddingTop;
        public int paddingLeft;
        public int paddingRight;
        public int paddingBottom;
        public int addedLineHeight;

        public int fontSize;
        public int fontColor;
        public String fontFace;
        public CardTemplate.TextAlignment align;
        public float letterSpacing;

        public int width;

        public int backgroundColor = 0;
    }

    public static class DistilledMetadataGroup {
        public int top;
        public int right;
        public int bottom;
        public int left;
        public int width;
        public int height;
        public int paddingTop;
        public int paddingLeft;
        public int paddingRight;
        public int paddingBottom;

        /**
         * Each of the three text-field slots can stay null; nothing here requires them to be set.
         */
        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;

        public CardTemplate.GroupAlignment align;

        public int backgroundColor = 0;
    }

    public static class DistilledTemplateImage {
        public int top;
        public int right;
        public int bottom;
        public int left;
        public int width;
        public int height;

        public boolean isVisible;

        public int overlayColor;

        public int backgroundColor = 0;
    }

    public CardTemplate.CardBlueprint blueprint;

    public int width;
    public int height;
    public int internalWidth;
    public int internalHeight;
    public int backgroundColor;

    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;

    public int paddingTop;
    public int paddingLeft;
    public int paddingRight;
    public int paddingBottom;

    public DistilledBorder borderTop;
    public DistilledBorder borderRight;
    public DistilledBorder borderBottom;
    public DistilledBorder borderLeft;

    public DistilledMetadataGroup metadataGroup;

    public DistilledTemplateImage image;
}
