/*
 * Contract for content that moves through window zones. The caller drives the transitions
 * (onExitFar, onOutside, onFar, onNear, onInView) and focus changes, and reads back the current
 * state and focus. The contract also covers ready-state notifications and view visibility
 * blockers, which are broadcast through signals.
 */
package com.quaroria.jones.content.delegates;

import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.signal.Signal;

public interface IContentLifecycle {
    /**
     * The declaration order matters: implementations compare ordinal() values, where a higher
     * value means closer to view, so EXIT_FAR is 0 and IN_VIEW is 4.
     */
    public enum LifecycleState {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW
    }

    public enum ReadyState {
        NONE,
        PARTIAL,
        FULL
    }
    
    public void onOutside();

    public void onFar(int subPriority, WindowLocation location);

    public void onNear(int subPriority, WindowLocation location);

    public void onInView();

    public void onExitFar();

    public void onFocus();

    public void onUnfocus();

    public LifecycleState getLifecycleState();

    public boolean isFocused();
    
    public void setReadyState(ReadyState state);

    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    public ReadyState getReadyState();

    public boolean addVisibilityBlocker(Object blocker);

    public boolean removeVisibilityBlocker(Object blocker);

    public Signal<Integer> getChangingVisibilitySignal();
}
