/*
 * Orders content loads so that a larger compareTo result means the load should go first. The tests
 * run in this order: whether either side is TILE_BACKGROUND, then lifecycle state ordinal, then
 * sub-priority, then content type ordinal. ContentType is listed from highest to lowest priority.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority> {

    /**
     * Order is from highest priority to lowest priority
     */
    public enum ContentType {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(ContentType type, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
        _contentType = type;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority another) {
        if (another != null) {
            // TILE_BACKGROUND is checked explicitly first; after that, LifecycleState takes priority over
            // content type, and the ordinal position of the content type is assumed to be based on priority.
            if (_contentType == ContentType.TILE_BACKGROUND) {
                // TILE_BACKGROUND has lowest priority of all LifecycleState values
                if (another._contentType != ContentType.TILE_BACKGROUND) {
                    return -1;
                }
            } else if (another._contentType == ContentType.TILE_BACKGROUND){
                return 1;
            }
            // A higher lifecycle ordinal ranks lower; two TILE_BACKGROUND entries also reach this
            // test.
            if (_lifecycleState.ordinal() > another._lifecycleState.ordinal()) {
                return -1;
            } else if (another._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
                return 1;
            } else {
                // Only the sign of the difference is used, so a larger sub-priority ranks higher.
                int subPriDiff = _subPriority - another._subPriority;
                if (subPriDiff > 0) {
                    return 1;
                } else if (subPriDiff < 0) {
                    return -1;
                }
                // A lower ordinal wins: this OVERLAY_VIEWPORT (0) against OVERLAY (2) gives 2 - 0
                // = 2, ranking this above.
                return another._contentType.ordinal() - _contentType.ordinal();
            }
        }
        // With a null argument this ranks below it.
        return -1;
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState +
                ", sub priority:" + _subPriority;
    }
}
