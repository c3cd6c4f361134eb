package com.quaroria.jones.content;

import android.graphics.Rect;

/**
 * Interface for any IContent that needs to be scaled.
 */
public interface IScalableContent {
    /**
     * Set the view port in proper coordinates of the view when scaled.
     * @param viewportRect The bounds of the new view-port.
     * @param animated If the view port is changed, should the state model be updated with animation enabled.
     */
    void setViewportWhenScaled(Rect viewportRect, boolean animated);

    /**
     * Sets the scaling factor for this view.
     * @param scalingFactor The new scaling factor.
     * @param pointOfInterestX The horizontal point of interest for the scaling.
     * @param viewportRect The bounds of the view-port.
     * @param animated If the scaling factor is changed, should the state model be updated with animation enabled.
     */
    void setScalingFactor(float scalingFactor, float pointOfInterestX, Rect viewportRect, boolean animated);
}
