package com.quaroria.jones.content;

import android.view.View;

import com.quaroria.jones.content.delegates.IContentLifecycle;

/**
 * Interface for any content that can be rendered
 * (image&text layers, videos, html files etc.)
 */
public interface IContent {

    /**
     * The ILifecycle implementation
     */
    public IContentLifecycle getLifecycleDelegate();

    /**
     * This will be the view for compositing the content
     */
    public View getView();

    /**
     * Set the layer type of the view to composite
     * @param layerType the layer type to set (i.e. view.LAYER_TYPE_SOFTWARE, LAYER_TYPE_HARDWARE etc..)
     * @return True if there was a change in the layer type
     */
    public boolean setLayerType(int layerType);

    /**
     *
     * @param state State
     * @return 0 if invalid state/no implementation
     */
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state);
}
