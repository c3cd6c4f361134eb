package com.quaroria.jones.content;

import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.delegates.IContentLifecycle.LifecycleState;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Approximates the memory cost for any IContent and controls the lifecycle of content based on that need.
 */
@Singleton
public class MemoryManager {

    /**
     * Static, so one listener object is shared by every instance; when accessibility is on, every
     * window except IN_VIEW is disabled, and they are enabled again when it turns off.
     */
    private final static AccessibilityStateChangeListener _accessibilityStateChangeListener = 
    		new AccessibilityStateChangeListener() {
		@Override
		public void onAccessibilityStateChanged(boolean isEnabled) {
			for (WindowLocation windowLocation : WindowLocation.values()) {
				if (windowLocation != WindowLocation.IN_VIEW) {
					windowLocation.setEnabled(!isEnabled);
				}
			}
		}
	};
    
    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;

    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;

    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true;

    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;

    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final Runnable _outOfMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _outOfMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(SignalFactory signalFactory) {
        // Graph injection runs first because the lines below read _deviceUtils. The adapter then
        // injects the members a second time after construction.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _outOfMemorySignal = signalFactory.createSignal();

        // getMaxMemory is scaled by 1024 * 1024, so a value of 256 gives 268435456. Values of 2048
        // or more overflow int.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        // The budget is 40% of the device figure, so 268435456 gives 107374182.
        _maxReservedMemory = (int) (_maxDeviceMemory * .4f);
        AccessibilityManager accessibilityManager = _deviceUtils.getAccessibilityManager();
        if (accessibilityManager != null) {
        	accessibilityManager.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
        	// Applies the current accessibility state right away, because the listener only
        	// reports later changes.
        	_accessibilityStateChangeListener.onAccessibilityStateChanged(accessibilityManager.isEnabled());
        }
    }

    /**
     * Signal that is dispatched when a memory calculation should be performed.
     */
    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    /**
     * Dispatched when out of memory.
     */
    public Signal<Void> getOutOfMemorySignal() {
        return _outOfMemorySignal;
    }

    /**
     * Starts the memory update pass based to ensure that memory is considered as contributions are made.
     */
    synchronized public void startMemoryPass() {
        // Passes cannot nest. A pass still open from an earlier start makes this throw, and the
        // total is left as it was.
        if (_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        // The budget total is rebuilt from zero on every pass.
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Adds to the memory requirement for the requested LifecycleState. Must be called between startMemoryPass and endMemoryPass
     * @return true for success - memory was added.  False denotes that the content cannot fit as requested.
     */
    public boolean addContent(IContent content, WindowLocation windowLocation, LifecycleState requestedState) {
        // Once IN_VIEW content has overflowed, only further IN_VIEW requests are accepted; any
        // other state throws.
        if (!_inViewContentCanFit && requestedState != LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        final int contentMemory = content.getMemoryEstimate(requestedState);
        _reservedMemory += contentMemory;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, requestedState, content.getClass().getSimpleName(), contentMemory);
        // The estimate stays counted even when false is returned. Callers that give up on the
        // content must call removeContent to take it back out.
        if (_reservedMemory > _maxReservedMemory) {
            if (requestedState == LifecycleState.IN_VIEW) {
                // Only an IN_VIEW overflow blocks the rest of the pass. Overflow for other states
                // just returns false.
                _inViewContentCanFit = false;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes memory requirement for the requested state
     */
    public void removeContent(IContent content, WindowLocation windowLocation, LifecycleState requestedState) {
        final int contentMemory = content.getMemoryEstimate(requestedState);
        // There is no floor, so removing content that was never added drives the total below zero.
        _reservedMemory -= contentMemory;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, requestedState, content.getClass().getSimpleName(), contentMemory);
    }

    /**
     * Ends the memory update pass.
     */
    synchronized public void endMemoryPass() {
        if (!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;
    }

    synchronized public boolean isMemoryPassActive() {
        return _memoryUpdateActive;
    }

    /**
     * Handles when a view goes out of memory.  The first time, reduces the loading windows outside the view;
     * dispatches an out of memory signal to notify listeners.
     */
    synchronized public void onOutOfMemory(Object content, LifecycleState lifecycleState) {
        // The set keeps each content object until windows are invalidated, so repeats are ignored
        // until then.
        if (_outOfMemoryContent.contains(content)) {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, content);
            return;
        } else {
            _outOfMemoryContent.add(content);
        }

        // Only the first failure shrinks every non-IN_VIEW window to OUTSIDE. Later failures leave
        // the windows alone.
        if (!_loadWindowsDecreased) {
            _loadWindowsDecreased = true;
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, content);

            // first time encountering a OutOfMemoryError; reduce the loading window sizes to disable loading
            // content that isn't in view
            for (WindowLocation windowLocation : WindowLocation.values()) {
                if (windowLocation != WindowLocation.IN_VIEW) {
                    windowLocation.setLifecycleState(LifecycleState.OUTSIDE);
                }
            }

            // notify listeners that memory ran out
            _threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
        } else if (lifecycleState == LifecycleState.IN_VIEW) {
            // retry IN_VIEW loading 3 seconds in the future
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, content.getClass().getSimpleName(), 3000);
            // The same runnable object is posted for both the immediate and the delayed dispatch.
            _threadUtils.postOnUiThread(_outOfMemoryRunnable, 3000, true);
        } else {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
        }
    }

    /**
     * Undoes onOutOfMemory: windows are reset, the next failure may shrink them again, and
     * listeners are told to recalculate reserved memory.
     */
    synchronized public void onLifecycleWindowsInvalidated() {
        for (WindowLocation windowLocation : WindowLocation.values()) {
            windowLocation.reset();
        }
        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
