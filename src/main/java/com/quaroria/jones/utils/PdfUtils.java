package com.quaroria.jones.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.HorizontalJustification;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.ScalingBehavior;
import com.quaroria.jones.articlemodel.VerticalJustification;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.BitmapFactory;

import javax.inject.Inject;

/**
 * Assist with providing a common implementation for PDF size calculations.
 */
public class PdfUtils 
{
    /**
     * Static and mutable with no synchronization, so a change applies to every caller in the
     * process.
     */
    public static boolean enableMuPDF = true;

    /**
     * Static injection: it stays null until the static injection class runs inject.
     */
    @Inject
    static PreferencesService _preferencesService;

    /**
     * Scales the input size by the percentage specified and rounds to the nearest int.
     * @param oldSize The input dimension to scale.
     * @param scalingFactor The scaling factor for the input dimension
     * @return A scaled dimension.
     */
    public static Dimension calScaledSize(Dimension oldSize, double scalingFactor)
    {
        // Each axis is rounded separately, e.g. 101 x 51 scaled by 0.5 gives 51 x 26, because
        // Math.round rounds halves up.
        return new Dimension(
            (int)Math.round(oldSize.width * scalingFactor), 
            (int)Math.round(oldSize.height * scalingFactor));
    }

    /**
     * Calculates a rectangle describing the size and position of a view overlaying UI (anchor view)
     * to display a crop box at its zoomed size.
     *
     * @param windowSize The size of the view to display content.
     * @param cropBoxSize The size of the content in unscaled units.
     * @param scalingBehavior The behavior to use when fitting the content into the view.
     * @param zoomLevel The zoom rate to apply to the content.
     * @param verticalJustification Where to place vertically- the content when the view is larger
     * than the content.
     * @param horizontalJustification Where to place horizontally- the content when the view is larger
     * than the content.
     * @return A rectangle describing coordinates of overlay.
     */
    public static Rect calculateOverlayRect(
            Dimension windowSize, 
            Dimension cropBoxSize,
            ScalingBehavior scalingBehavior,
            double zoomLevel,
            VerticalJustification verticalJustification,
            HorizontalJustification horizontalJustification)
    {
        // Stays null when either size is null or has no area; callers must handle a null result.
        Rect overlayRect = null;

        if (windowSize != null && !windowSize.isNull())
        {
            if (cropBoxSize != null && !cropBoxSize.isNull())
            {
                // Per-axis fit ratios, e.g. window 1000 x 800 and crop box 500 x 200 give hScale
                // 2.0 and vScale 4.0.
                double hScale = (double)windowSize.width / cropBoxSize.width;
                double vScale = (double)windowSize.height / cropBoxSize.height;
    
                if (scalingBehavior == ScalingBehavior.ISOMORPHIC)
                {
                    // Isomorphic uses the smaller ratio on both axes so the content keeps its
                    // aspect ratio; in the example both become 2.0, giving 1000 x 400.
                    hScale = Math.min(hScale, vScale);
                    vScale = hScale;
                }
                else if (scalingBehavior != ScalingBehavior.ANISOMORPHIC)
                {
                    vScale = hScale = zoomLevel;
                }
    
                int x = 0, y = 0;
    
                // The size is clamped to the window, so a zoomed-in overlay never extends past the
                // window edges.
                int scaledWidth = (int)Math.min(Math.round(cropBoxSize.width * hScale), windowSize.width);
                int scaledHeight = (int)Math.min(Math.round(cropBoxSize.height * vScale), windowSize.height);
    
                // Anything other than top or bottom, including null, centers the content; with
                // integer division, e.g. (800 - 400) / 2 = 200.
                if (verticalJustification != VerticalJustification.TOP)
                {
                    if (verticalJustification == VerticalJustification.BOTTOM)
                    {
                        y = windowSize.height - scaledHeight;
                    }
                    else
                    {
                        y = (windowSize.height - scaledHeight) / 2;
                    }
                }
    
                if (horizontalJustification != HorizontalJustification.LEFT)
                {
                    if (horizontalJustification == HorizontalJustification.RIGHT)
                    {
                        x = windowSize.width - scaledWidth;
                    }
                    else
                    {
                        x = (windowSize.width - scaledWidth) / 2;
                    }
                }
    
                overlayRect = new Rect(x, y, 
                                       x + scaledWidth,
                                       y + scaledHeight);
            }
            else
            {
                DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
            }
        }
        else
        {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
        }

        return overlayRect;
    }

    /**
     * Calculates a rectangle describing the size and position of the crop box.
     *
     * @param windowSize The size of the window to display into.
     * @param cropBoxSize The size of the content in unscaled units.
     * @param containingRect The size of the scrollView containing the overlay.
     * @param scalingBehavior The behavior to use when fitting the content into the window.
     * @param zoomLevel The zoom level to apply to the content.
     * @param verticalJustification Where to place vertically- the content when the view is larger
     * than the content.
     * @param horizontalJustification Where to place horizontally- the content when the view is larger
     * than the content.
     * @return A rectangle describing the clipped crop box.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(
            Dimension windowSize, 
            Dimension cropBoxSize,
            Rect containingRect,
            ScalingBehavior scalingBehavior,
            double zoomLevel,
            VerticalJustification verticalJustification,
            HorizontalJustification horizontalJustification)
    {

        // calculate the rectangle describing a view of source bounds
        // in displayed (scaled) units. It will be positioned at zero
        // as a 'src' offset
        int scaledWidth = (int)Math.round(cropBoxSize.width * zoomLevel);
        int scaledHeight = (int)Math.round(cropBoxSize.height * zoomLevel);

        Rect newSourceRect = new Rect(0, 0, scaledWidth, scaledHeight);

        // and to the canvas offset (where the scaled view is placed
        // on the screen in pixels):
        Point canvasOffset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, 
                                                    zoomLevel, verticalJustification, 
                                                    horizontalJustification);

        // Moves the source rect into the same screen coordinates as containingRect, so the
        // intersection below compares like with like.
        newSourceRect.offset(canvasOffset.x, canvasOffset.y);

        // Now get only the portion of the source rectangle which
        // overlaps with the viewable rect

        if (containingRect != null && !containingRect.isEmpty())
        {
            // Rect.intersect clips in place when the rects overlap; with no overlap the rect would
            // be left unchanged, so it is cleared explicitly.
            if (newSourceRect.intersect(containingRect) == false)
            {
                newSourceRect.setEmpty();
            }
        }

        // Translate the overlayed "destination" rect on the screen
        // into displayed (scaled) anchor image pixels:

        int newLeft = newSourceRect.left >= canvasOffset.x ?
            newSourceRect.left - canvasOffset.x : newSourceRect.left;

        int newTop = newSourceRect.top >= canvasOffset.y ?
            newSourceRect.top - canvasOffset.y : newSourceRect.top;

        // Reads the width and height before set changes them, so the size after clipping is kept.
        newSourceRect.set(newLeft, newTop, 
                          newLeft + newSourceRect.width(), 
                          newTop + newSourceRect.height());

        return newSourceRect;
    }

    /**
     * Calculates a scaling factor limiting the anchor bitmap size.
     * @param cropBox The PDF asset whose size anchor rendering is expected to closely match.
     * @return A value which can be used to transform unscaled source dimensions into dimensions suitable for constructing
     * a bitmap.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset cropBox)
    {
        // With no crop box or an empty size, returns 1.0 so the source is left unscaled.
        float hFactor = 1.0f;

        if (cropBox != null && !cropBox.size.isNull())
        {
            // Uses the longer side so neither side of the bitmap exceeds the maximum, e.g. a crop
            // box 500 x 2000 scaled by MAX_BITMAP_SIZE / 2000.
            int dimension = Math.max(cropBox.size.width, cropBox.size.height);

            hFactor = (float)BitmapFactory.MAX_BITMAP_SIZE / dimension;
        }

        return hFactor;
    }


    /**
     * Calculates a point describing the offset of a view overlaying UI below (anchor view)
     * to display a scaled crop box within the view.
     *
     * @param windowSize The size of the window to display a scaled crop box into.
     * @param cropBoxSize The size of the content in unscaled units.
     * @param scalingBehavior The behavior to use when fitting the content into the view.
     * @param zoomLevel The zoom rate to applied to the content.
     * @param vertJustification Where to place vertically- the content when the view is larger
     * than the content.
     * @param horzJustification Where to place horizontally- the content when the view is larger
     * than the content.
     * @return A point describing the offset of the content where it should be placed within the
     * containing view.
     */
    private static Point calculateOverlayOffset(
            Dimension windowSize, 
            Dimension cropBoxSize,
            ScalingBehavior scalingBehavior,
            double zoomLevel,
            VerticalJustification vertJustification,
            HorizontalJustification horzJustification)
    {
        // calculateOverlayRect returns null for missing or empty sizes, so this throws in that
        // case instead of returning a point.
        Rect overlayRect = calculateOverlayRect(windowSize, 
                                                cropBoxSize, 
                                                scalingBehavior, 
                                                zoomLevel, 
                                                vertJustification, 
                                                horzJustification);

        return new Point(overlayRect.left, overlayRect.top);
    }

    /**
    * Obtain source generator (aka anchor) string corresponding to source string stripped of
    * page number appendix, if any.
    * @param source The source identifier we wish to strip the page number off of.
    * @return The path to the underlying source.
    */
    public static String getSourceWithoutPageIndex(String source)
    {
        // Removes only a trailing "#" followed by digits, e.g. "doc.pdf#12" becomes "doc.pdf";
        // "#12a" and a "#" in the middle are kept. A null source throws.
        return source.replaceAll("#[0-9]+$", "");    
    }
}
