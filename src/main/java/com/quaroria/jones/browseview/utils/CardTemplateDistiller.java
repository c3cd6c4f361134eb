/*
 * Builds a DistilledCardTemplate as a series of nested boxes. The area of whole cells comes first,
 * then the card inside its margins, then the content box inside the borders and padding. Inside
 * that are the image box and the metadata group, and the group's text fields take their width from
 * the group's inner width. Each step reads pixels written by the step before, so the order of the
 * assignments matters. The caller's object is filled in place, and its listeners are told once
 * everything is set.
 */
package com.quaroria.jones.browseview.utils;

import android.util.DisplayMetrics;

import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.CardTemplate.Layout;
import com.quaroria.jones.model.DistilledCardTemplate;
import com.quaroria.jones.model.vo.CardTemplateDescriptor;
import com.quaroria.jones.utils.UiUtils;


/**
 * Resolves a card template to pixels for one browse page geometry: the card's size from its cells,
 * its margins, borders and padding, and where the image and the metadata group sit inside it
 * for the template's blueprint. Dimension strings go through UiUtils; percentages are of the
 * card's width (horizontal values) or height (vertical values). Marks the result initialized and
 * dispatches its distillationComplete signal.
 */
public class CardTemplateDistiller {

    /**
     * Matched after trimming and with case ignored. Only leading and letter spacing are tested for
     * it.
     */
    private static final String AUTO = "auto";

    private CardTemplateDistiller() {
    }

    /**
     * The cell sizes, margin and gutter are in pixels. A template width of -1 means full width,
     * and any other width or height below 1 counts as one cell.
     */
    public static void distill(DistilledCardTemplate distilled, CardTemplate template, int cellWidth, int cellHeight,
                               int margin, int gutter, int numColumns, DisplayMetrics displayMetrics) {
        final boolean fullWidth = template.getWidth() == -1;
        final int columns = fullWidth ? numColumns : Math.max(1, template.getWidth());
        final int rows = Math.max(1, template.getHeight());
        // A full width card also covers the lateral margins.
        final int areaWidth = columns * cellWidth + (columns - 1) * gutter + (fullWidth ? 2 * margin : 0);
        // Example: 2 rows of 300 with a gutter of 20 give 620. Rows never add the margin.
        final int areaHeight = rows * cellHeight + (rows - 1) * gutter;

        distilled.blueprint = template.getBlueprint();
        distilled.backgroundColor = template.getBackgroundColor();

        // Margins are relative to the cell area, because the card's own size is only known once
        // they are taken off.
        distilled.marginLeft = px(template.getMargin(Layout.LEFT), areaWidth, displayMetrics);
        distilled.marginRight = px(template.getMargin(Layout.RIGHT), areaWidth, displayMetrics);
        distilled.marginTop = px(template.getMargin(Layout.TOP), areaHeight, displayMetrics);
        distilled.marginBottom = px(template.getMargin(Layout.BOTTOM), areaHeight, displayMetrics);
        // Clamped at 0 when the margins are larger than the area.
        distilled.width = Math.max(0, areaWidth - distilled.marginLeft - distilled.marginRight);
        distilled.height = Math.max(0, areaHeight - distilled.marginTop - distilled.marginBottom);

        // Borders and padding are relative to the card's size after its margins.
        distilled.borderLeft = border(template.getBorder(Layout.LEFT), distilled.width, displayMetrics);
        distilled.borderRight = border(template.getBorder(Layout.RIGHT), distilled.width, displayMetrics);
        distilled.borderTop = border(template.getBorder(Layout.TOP), distilled.height, displayMetrics);
        distilled.borderBottom = border(template.getBorder(Layout.BOTTOM), distilled.height, displayMetrics);

        distilled.paddingLeft = px(template.getPadding(Layout.LEFT), distilled.width, displayMetrics);
        distilled.paddingRight = px(template.getPadding(Layout.RIGHT), distilled.width, displayMetrics);
        distilled.paddingTop = px(template.getPadding(Layout.TOP), distilled.height, displayMetrics);
        distilled.paddingBottom = px(template.getPadding(Layout.BOTTOM), distilled.height, displayMetrics);

        // The content box, inside borders and padding, in the card's coordinates.
        final int left = distilled.borderLeft.stroke + distilled.paddingLeft;
        final int top = distilled.borderTop.stroke + distilled.paddingTop;
        final int right = distilled.width - distilled.borderRight.stroke - distilled.paddingRight;
        final int bottom = distilled.height - distilled.borderBottom.stroke - distilled.paddingBottom;
        distilled.internalWidth = Math.max(0, right - left);
        distilled.internalHeight = Math.max(0, bottom - top);

        // The image box and the area left for the metadata group.
        final CardTemplateDescriptor.TemplateImage image =
                template.getImage() != null ? template.getImage() : new CardTemplateDescriptor.TemplateImage();
        final int imageMarginLeft = px(image.margins.get(Layout.LEFT), distilled.width, displayMetrics);
        final int imageMarginRight = px(image.margins.get(Layout.RIGHT), distilled.width, displayMetrics);
        final int imageMarginTop = px(image.margins.get(Layout.TOP), distilled.height, displayMetrics);
        final int imageMarginBottom = px(image.margins.get(Layout.BOTTOM), distilled.height, displayMetrics);
        final int maxImageWidth = Math.max(0, distilled.internalWidth - imageMarginLeft - imageMarginRight);
        final int maxImageHeight = Math.max(0, distilled.internalHeight - imageMarginTop - imageMarginBottom);

        final DistilledCardTemplate.DistilledTemplateImage distilledImage = new DistilledCardTemplate.DistilledTemplateImage();
        distilledImage.backgroundColor = image.backgroundColor;
        distilledImage.overlayColor = image.overlayColor;
        // The image is hidden only for METADATA_ONLY.
        distilledImage.isVisible = distilled.blueprint != CardTemplate.CardBlueprint.METADATA_ONLY;

        // These starting values are the FULL_IMAGE case: the group covers the whole content box
        // and the image fills it, less its own margins.
        int groupLeft = left, groupTop = top, groupRight = right, groupBottom = bottom;
        int imageWidth = maxImageWidth, imageHeight = maxImageHeight;
        int imageLeft = left + imageMarginLeft, imageTop = top + imageMarginTop;
        if (distilled.blueprint == CardTemplate.CardBlueprint.IMAGE_ON_TOP) {
            // With a ratio, the height is the width divided by the ratio. For example, 616 / 1.5
            // rounds to 411. Without a ratio, it is half the content height less the vertical
            // margins. Either way it is capped at the room available.
            imageHeight = Math.min(maxImageHeight, image.aspectRatio > 0
                    ? (int) Math.round(imageWidth / image.aspectRatio)
                    : distilled.internalHeight / 2 - imageMarginTop - imageMarginBottom);
            // The group starts below the image and the image's bottom margin.
            groupTop = imageTop + imageHeight + imageMarginBottom;
        } else if (distilled.blueprint == CardTemplate.CardBlueprint.IMAGE_ON_LEFT
                || distilled.blueprint == CardTemplate.CardBlueprint.IMAGE_ON_RIGHT) {
            // With a ratio, the width is the height times the ratio. For example, 400 * 0.75 =
            // 300. Without a ratio, it is half the content width less the horizontal margins.
            imageWidth = Math.min(maxImageWidth, image.aspectRatio > 0
                    ? (int) Math.round(imageHeight * image.aspectRatio)
                    : distilled.internalWidth / 2 - imageMarginLeft - imageMarginRight);
            if (distilled.blueprint == CardTemplate.CardBlueprint.IMAGE_ON_LEFT) {
                groupLeft = imageLeft + imageWidth + imageMarginRight;
            } else {
                // The image is pushed against the right edge of the content box, and the group
                // ends at the image's left margin.
                imageLeft = right - imageMarginRight - imageWidth;
                groupRight = imageLeft - imageMarginLeft;
            }
        } else if (!distilledImage.isVisible) {
            // For METADATA_ONLY the image has no size, and the group keeps the whole content box.
            imageWidth = 0;
            imageHeight = 0;
        }
        // FULL_IMAGE: the image fills the content box and the metadata group lies over it.
        imageWidth = Math.max(0, imageWidth);
        imageHeight = Math.max(0, imageHeight);
        distilledImage.left = imageLeft;
        distilledImage.top = imageTop;
        distilledImage.width = imageWidth;
        distilledImage.height = imageHeight;
        distilledImage.right = imageLeft + imageWidth;
        distilledImage.bottom = imageTop + imageHeight;
        distilled.image = distilledImage;

        // The bounds are clamped so the group's right and bottom never come before its left and
        // top.
        distilled.metadataGroup = metadataGroup(template.getMetadataGroup(), groupLeft, groupTop,
                Math.max(groupLeft, groupRight), Math.max(groupTop, groupBottom), distilled.width, distilled.height,
                displayMetrics);

        distilled.initialized = true;
        // Dispatched only after every field and the initialized flag are set, so handlers see a
        // complete result.
        distilled.distillationComplete.dispatch(null);
    }

    /**
     * The group's margins move it in from the given bounds. Its margins and padding are relative
     * to the card's size, not the group's.
     */
    private static DistilledCardTemplate.DistilledMetadataGroup metadataGroup(
            CardTemplateDescriptor.MetadataGroup group, int left, int top, int right, int bottom,
            int cardWidth, int cardHeight, DisplayMetrics displayMetrics) {
        final DistilledCardTemplate.DistilledMetadataGroup distilled = new DistilledCardTemplate.DistilledMetadataGroup();
        // A missing group falls back to a default one, so a group is always built.
        if (group == null) {
            group = new CardTemplateDescriptor.MetadataGroup();
        }
        distilled.left = left + px(group.margins.get(Layout.LEFT), cardWidth, displayMetrics);
        distilled.top = top + px(group.margins.get(Layout.TOP), cardHeight, displayMetrics);
        distilled.right = Math.max(distilled.left, right - px(group.margins.get(Layout.RIGHT), cardWidth, displayMetrics));
        distilled.bottom = Math.max(distilled.top, bottom - px(group.margins.get(Layout.BOTTOM), cardHeight, displayMetrics));
        distilled.width = distilled.right - distilled.left;
        distilled.height = distilled.bottom - distilled.top;
        distilled.paddingLeft = px(group.padding.get(Layout.LEFT), cardWidth, displayMetrics);
        distilled.paddingRight = px(group.padding.get(Layout.RIGHT), cardWidth, displayMetrics);
        distilled.paddingTop = px(group.padding.get(Layout.TOP), cardHeight, displayMetrics);
        distilled.paddingBottom = px(group.padding.get(Layout.BOTTOM), cardHeight, displayMetrics);
        distilled.align = group.align != null ? group.align : CardTemplate.GroupAlignment.TOP;
        distilled.backgroundColor = group.backgroundColor;

        // The fields share the group's width inside its padding, never less than 0.
        final int fieldSpace = Math.max(0, distilled.width - distilled.paddingLeft - distilled.paddingRight);
        distilled.field1 = textField(group.field1, fieldSpace, cardWidth, cardHeight, displayMetrics);
        distilled.field2 = textField(group.field2, fieldSpace, cardWidth, cardHeight, displayMetrics);
        distilled.field3 = textField(group.field3, fieldSpace, cardWidth, cardHeight, displayMetrics);
        return distilled;
    }

    private static DistilledCardTemplate.DistilledTextField textField(CardTemplateDescriptor.TextField field, int space,
                                                                      int cardWidth, int cardHeight,
                                                                      DisplayMetrics displayMetrics) {
        // A missing field gives null, so readers of field1 to field3 must handle null.
        if (field == null) {
            return null;
        }
        final DistilledCardTemplate.DistilledTextField distilled = new DistilledCardTemplate.DistilledTextField();
        distilled.marginLeft = px(field.margins.get(Layout.LEFT), cardWidth, displayMetrics);
        distilled.marginRight = px(field.margins.get(Layout.RIGHT), cardWidth, displayMetrics);
        distilled.marginTop = px(field.margins.get(Layout.TOP), cardHeight, displayMetrics);
        distilled.marginBottom = px(field.margins.get(Layout.BOTTOM), cardHeight, displayMetrics);
        distilled.paddingLeft = px(field.padding.get(Layout.LEFT), cardWidth, displayMetrics);
        distilled.paddingRight = px(field.padding.get(Layout.RIGHT), cardWidth, displayMetrics);
        distilled.paddingTop = px(field.padding.get(Layout.TOP), cardHeight, displayMetrics);
        distilled.paddingBottom = px(field.padding.get(Layout.BOTTOM), cardHeight, displayMetrics);
        distilled.width = Math.max(0, space - distilled.marginLeft - distilled.marginRight);

        // TextView takes the size in sp; leading and letter spacing relate to the size in pixels.
        final int fontSizePx = px(field.fontSize, cardHeight, displayMetrics);
        // The size is converted back to sp using scaledDensity. For example, 36 pixels at a
        // scaledDensity of 1.5 gives 24.
        distilled.fontSize = Math.round(fontSizePx / displayMetrics.scaledDensity);
        // Only the leading beyond the font size is kept. A leading of 44 pixels with a 36 pixel
        // font gives 8, and a leading smaller than the font gives a negative value.
        distilled.addedLineHeight = isAuto(field.leading) ? 0 : px(field.leading, cardHeight, displayMetrics) - fontSizePx;
        distilled.letterSpacing = (isAuto(field.letterSpacing) || fontSizePx == 0)
                ? 0f : px(field.letterSpacing, cardWidth, displayMetrics) / (float) fontSizePx;
        distilled.fontColor = field.fontColor;
        distilled.fontFace = field.fontFace;
        distilled.align = field.align != null ? field.align : CardTemplate.TextAlignment.LEFT;
        distilled.backgroundColor = field.backgroundColor;
        return distilled;
    }

    private static DistilledCardTemplate.DistilledBorder border(CardTemplateDescriptor.Border border, int relativeSize,
                                                                DisplayMetrics displayMetrics) {
        // A border object is always returned, even for a missing border, because the content box
        // reads its stroke. A missing border keeps DistilledBorder's defaults.
        final DistilledCardTemplate.DistilledBorder distilled = new DistilledCardTemplate.DistilledBorder();
        if (border != null) {
            distilled.color = border.color;
            distilled.stroke = px(border.stroke, relativeSize, displayMetrics);
        }
        return distilled;
    }

    private static boolean isAuto(String value) {
        return value == null || AUTO.equalsIgnoreCase(value.trim());
    }

    /**
     * relativeSize is the base that percentage values are taken of, and 0 is the other value
     * passed to UiUtils.dimensionalStringToPx.
     */
    private static int px(String dimension, int relativeSize, DisplayMetrics displayMetrics) {
        return UiUtils.dimensionalStringToPx(dimension, 0, relativeSize, displayMetrics);
    }
}
