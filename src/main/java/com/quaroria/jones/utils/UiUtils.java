/*
 * Static helpers with no shared state. One parses layout dimension strings by splitting off a
 * trailing unit and converting through TypedValue; the other tests whether a screen point falls
 * inside a shown view.
 */
package com.quaroria.jones.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.util.Locale;

/**
 * View helpers: layout dimension strings to pixels, and hit tests in screen coordinates.
 */
public class UiUtils {

    private UiUtils() {
    }

    /**
     * Converts a layout dimension string such as "10dip", "4px", "12sp" or "5%" to pixels. A
     * percentage is taken of relativeSize; a number without a unit counts as dip. Returns
     * defaultValue for a null, empty or unreadable string.
     */
    public static int dimensionalStringToPx(String value, int defaultValue, int relativeSize, DisplayMetrics displayMetrics) {
        if (value == null) {
            return defaultValue;
        }
        final String trimmed = value.trim().toLowerCase(Locale.US);
        int end = trimmed.length();
        // Walk back from the end past every character that is not a digit or '.', so the number is
        // the leading part and the unit the tail; for '5 %' the unit is '%'.
        while (end > 0 && !Character.isDigit(trimmed.charAt(end - 1)) && trimmed.charAt(end - 1) != '.') {
            end--;
        }
        final String unit = trimmed.substring(end).trim();
        final float number;
        try {
            // An empty number, as from '' or 'px', or a unit in front such as 'px5', fails here
            // and returns defaultValue.
            number = Float.parseFloat(trimmed.substring(0, end));
        } catch (NumberFormatException e) {
            DpsLog.w(DpsLogCategory.UTILS, "Unreadable dimension \"%s\"", value);
            return defaultValue;
        }

        final float px;
        switch (unit) {
            case "%":
                // Example: '50%' of a relativeSize of 300 gives 150.
                px = number * relativeSize / 100f;
                break;
            case "px":
                px = number;
                break;
            case "":
            case "dp":
            case "dip":
                // Example: '10dip' on a screen with density 2 gives 20 px.
                px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number, displayMetrics);
                break;
            case "sp":
                px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, number, displayMetrics);
                break;
            case "pt":
                px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, number, displayMetrics);
                break;
            case "in":
                px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, number, displayMetrics);
                break;
            case "mm":
                px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, number, displayMetrics);
                break;
            default:
                DpsLog.w(DpsLogCategory.UTILS, "Unknown unit in dimension \"%s\"", value);
                return defaultValue;
        }
        // Rounds half up, so 12.5 becomes 13; a negative number gives a negative size.
        return Math.round(px);
    }

    /**
     * True when the view is shown and the screen point (rawX, rawY) lies inside it.
     */
    public static boolean childViewHitTest(View view, float rawX, float rawY) {
        if (view == null || !view.isShown()) {
            return false;
        }
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Left and top edges are inside and right and bottom edges outside, so neighbouring views
        // never both claim a point on their shared edge.
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }
}
