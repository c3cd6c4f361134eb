/*
 * Routes the callbacks of Android's gesture and scale detectors to views chosen afresh for each
 * gesture. onDown clears the state of the previous gesture, finds the root's position on screen
 * and walks its tree with dispatchDown, which fills _views and _listeners. Every later callback up
 * to the next down works on those two lists. onUp clears only the active flag, so single-tap
 * confirmations and double taps still reach the same views. reset, or the next down, cancels what
 * is still active and empties the lists.
 */
package com.quaroria.jones.collectionview.gesture;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.collectionview.gesture.OnGestureListener.ScrollDescriptor;
import com.quaroria.jones.collectionview.gesture.OnGestureListener.Vector2D;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands the gestures that {@link DpsGestureDetector} recognises to the views under the pointer.
 *
 * On a down, the view tree is searched from the root: the views under the pointer whose gesture
 * listener accepts the down take part in the gesture, innermost first. A view that accepts hides
 * the siblings below it, but not its ancestors. Taps, flings, double taps and pinches go to these
 * listeners from the innermost outwards until one handles them. A scroll is shared out: each
 * listener in turn claims part of what is left through canScroll, the listeners inside a claimant
 * may then limit its share through allowScroll, and doScroll applies it.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * A weak reference lets the root be collected while this singleton still refers to it; once it
     * is cleared, onDown finds no views.
     */
    private WeakReference<View> _root = new WeakReference<View>(null);
    /**
     * May be null; every use checks for that first.
     */
    private OnGestureListener.SimpleOnGestureListener _externalListener = null;

    /** The views taking part in the current gesture and their listeners, innermost first. */
    private final List<View> _views = new ArrayList<View>();
    /**
     * Kept parallel to _views: entry i of each belongs to the same view, because dispatchDown adds
     * to both together.
     */
    private final List<OnGestureListener> _listeners = new ArrayList<OnGestureListener>();

    /** A down was handed out and its up has not come yet. */
    private boolean _isGestureActive = false;
    /**
     * Set when a view takes onSingleTapUp, so onSingleTapConfirmed does not also pass the tap to
     * the external listener.
     */
    private boolean _isTapHandled = false;
    /**
     * The listener that accepted onScaleBegin; onScale and onScaleEnd go to it alone.
     */
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    /** Fractions of a pixel of scroll not handed out yet, carried over to the next scroll. */
    private float _remainderX = 0f;
    private float _remainderY = 0f;

    /**
     * Scratch objects reused on every down, so hit testing allocates nothing.
     */
    private final Rect _hitRect = new Rect();
    private final int[] _rootLocation = new int[2];

    @Inject
    public DpsGestureListener() {
    }

    /** Sets the view whose tree receives the gestures, normally the window's decor view. */
    public void setRoot(View root) {
        // Takes effect at the next down; the current gesture keeps its views.
        _root = new WeakReference<View>(root);
    }

    /**
     * Sets a listener that sees every down and gets taps and double taps that no view handled.
     */
    public void setExternalOnGestureListener(OnGestureListener.SimpleOnGestureListener listener) {
        _externalListener = listener;
    }

    /** Drops the current gesture, cancelling it for the views that took part. */
    public void reset() {
        if (_isGestureActive) {
            cancelGesture();
        }
        // Clearing runs even with no gesture active, because an up leaves its views in the lists
        // while they wait for tap confirmations.
        clearGesture();
    }

    //==============================================================================================
    // Down and up
    //==============================================================================================

    @Override
    public boolean onDown(MotionEvent e) {
        // A gesture whose up never came (the pointer was cancelled) ends here.
        if (_isGestureActive) {
            cancelGesture();
        }
        clearGesture();
        _isGestureActive = true;

        boolean handled = false;
        if (_externalListener != null) {
            // The external listener sees the down first, but its answer does not stop views from
            // taking part.
            handled = _externalListener.onDown(e);
        }

        View root = _root.get();
        if (root != null) {
            // Raw screen coordinates are shifted by the root's screen position to match
            // getGlobalVisibleRect; a raw x of 500 with the root at 100 gives 400.
            root.getLocationOnScreen(_rootLocation);
            int x = Math.round(e.getRawX()) - _rootLocation[0];
            int y = Math.round(e.getRawY()) - _rootLocation[1];
            dispatchDown(root, e, x, y);
        }
        // The result is true when the external listener or at least one view wants the gesture.
        return handled || !_listeners.isEmpty();
    }

    /**
     * Offers the down to the view's subtree, topmost child first, then to the view itself.
     * Returns true when the view or one of its descendants accepted it.
     */
    private boolean dispatchDown(View view, MotionEvent e, int x, int y) {
        // A view that fails any test here is skipped with its whole subtree. isActingVisible still
        // lets some views that are not VISIBLE take part.
        if (!isActingVisible(view) || !view.getGlobalVisibleRect(_hitRect) || !_hitRect.contains(x, y)) {
            return false;
        }

        boolean accepted = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first, topmost first. The first child that accepts
            // ends the loop, so siblings below it get nothing, but this view itself is still
            // offered the down afterwards.
            for (int i = group.getChildCount() - 1; i >= 0 && !accepted; i--) {
                accepted = dispatchDown(group.getChildAt(i), e, x, y);
            }
        }

        // The view is added after its descendants, which gives the innermost-first order of the
        // lists.
        OnGestureListener listener = getGestureListener(view);
        if (listener != null && listener.onDown(e)) {
            _views.add(view);
            _listeners.add(listener);
            accepted = true;
        }
        return accepted;
    }

    /** Called by {@link DpsGestureDetector} when the first pointer goes up. */
    public boolean onUp(MotionEvent ev) {
        boolean handled = false;
        for (OnGestureListener listener : _listeners) {
            // The |= operator, unlike ||, does not stop early, so every listener hears the up even
            // after one has handled it.
            handled |= listener.onUp(ev);
        }
        if (_externalListener != null) {
            handled |= _externalListener.onUp(ev);
        }
        // The views stay in the gesture: a confirmed single tap or a double tap still follows.
        _isGestureActive = false;
        return handled;
    }

    private void cancelGesture() {
        // Every participant is told, innermost first, before the lists are cleared.
        for (OnGestureListener listener : _listeners) {
            listener.onCancel();
        }
        DpsLog.d(DpsLogCategory.GESTURE, "Gesture cancelled for %d views", _listeners.size());
        _isGestureActive = false;
    }

    private void clearGesture() {
        _views.clear();
        _listeners.clear();
        // Nothing may carry over into the next gesture: a leftover remainder would shift its first
        // scroll, and a stale scale target would get its pinch.
        _isTapHandled = false;
        _scaleTarget = null;
        _remainderX = 0f;
        _remainderY = 0f;
    }

    //==============================================================================================
    // GestureDetector.OnGestureListener
    //==============================================================================================

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : _listeners) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : _listeners) {
            // Innermost first; the first listener that returns true takes the tap, and the
            // listeners after it and the external listener do not see it.
            if (listener.onSingleTapUp(e)) {
                _isTapHandled = true;
                return true;
            }
        }
        return _externalListener != null && _externalListener.onSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // With no participants, nothing is added to the remainders either.
        if (_listeners.isEmpty()) {
            return false;
        }

        // For example, distanceX 2.7 with a remainder of 0.5 gives 3.2, so delta.x is 3 and the
        // new remainder 0.2. The int cast truncates toward zero, so -2.7 gives -2 and a remainder
        // of -0.7.
        final float totalX = distanceX + _remainderX;
        final float totalY = distanceY + _remainderY;
        final Vector2D delta = new Vector2D((int) totalX, (int) totalY);
        _remainderX = totalX - delta.x;
        _remainderY = totalY - delta.y;
        // Movement of less than a whole pixel on both axes stays in the remainders for the next
        // call.
        if (delta.x == 0 && delta.y == 0) {
            return false;
        }
        // The whole scroll since the down, in the same sense as the delta.
        final Vector2D absolute = (e1 == null) ? new Vector2D(delta)
                : new Vector2D(Math.round(e1.getRawX() - e2.getRawX()), Math.round(e1.getRawY() - e2.getRawY()));

        // First pass: each listener, innermost first, is offered what the listeners before it
        // left. A delta of (0, 10) with the inner listener consuming (0, 4) leaves (0, 6) for the
        // next one.
        final int count = _listeners.size();
        final ScrollDescriptor[] descriptors = new ScrollDescriptor[count];
        final Vector2D remaining = new Vector2D(delta);
        for (int i = 0; i < count; i++) {
            // Each listener gets a copy, so changes it makes to its argument cannot alter
            // remaining.
            ScrollDescriptor descriptor = _listeners.get(i).canScroll(new Vector2D(remaining));
            descriptors[i] = descriptor;
            // A null descriptor, or one with no consumed value, claims nothing and leaves
            // remaining as it was.
            if (descriptor != null && descriptor.consumed != null) {
                remaining.x -= descriptor.consumed.x;
                remaining.y -= descriptor.consumed.y;
            }
        }

        boolean scrolled = false;
        // Second pass: every listener inside a claimant narrows its delta through allowScroll,
        // innermost first, before doScroll applies it.
        for (int i = 0; i < count; i++) {
            ScrollDescriptor descriptor = descriptors[i];
            // Listeners that claimed no movement are skipped and never reach doScroll.
            if (descriptor == null || descriptor.delta == null || descriptor.delta.equals(0, 0)) {
                continue;
            }
            Vector2D allowed = new Vector2D(descriptor.delta);
            // A null from allowScroll stops the chain and turns into zero movement.
            for (int inner = 0; inner < i && allowed != null; inner++) {
                allowed = _listeners.get(inner).allowScroll(allowed);
            }
            if (allowed == null) {
                allowed = new Vector2D(0, 0);
            }
            // doScroll still runs when the movement was narrowed to zero. It also gets the whole
            // scroll since the down and the listener's own descriptor.
            Vector2D done = _listeners.get(i).doScroll(allowed, absolute, descriptor);
            // The method returns true when at least one listener reports movement.
            scrolled |= done != null && !done.equals(0, 0);
        }
        return scrolled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Every participant gets the long press; none of them can stop it from reaching the
        // others.
        for (OnGestureListener listener : _listeners) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        for (OnGestureListener listener : _listeners) {
            // Innermost first; the first listener that takes the fling ends the loop.
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    //==============================================================================================
    // GestureDetector.OnDoubleTapListener
    //==============================================================================================

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Goes through _views in the same innermost-first order. Each view's double-tap listener
        // comes from getDoubleTapListener, not from the list of gesture listeners.
        for (View view : _views) {
            GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);
            if (listener != null && listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        // A tap that a view already took on its way up is not passed on.
        return !_isTapHandled && _externalListener != null && _externalListener.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (View view : _views) {
            GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);
            if (listener != null && listener.onDoubleTap(e)) {
                return true;
            }
        }
        // Unlike the confirmed single tap, the double tap reaches the external listener whatever
        // _isTapHandled says.
        return _externalListener != null && _externalListener.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (View view : _views) {
            GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(view);
            if (listener != null && listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return _externalListener != null && _externalListener.onDoubleTapEvent(e);
    }

    //==============================================================================================
    // ScaleGestureDetector.OnScaleGestureListener
    //==============================================================================================

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Cleared first, so a pinch that no view accepts cannot reach the previous target.
        _scaleTarget = null;
        for (View view : _views) {
            ScaleGestureDetector.OnScaleGestureListener listener = getScaleListener(view);
            if (listener != null && listener.onScaleBegin(detector)) {
                _scaleTarget = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // With no target, scale events are dropped and reported as not handled.
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }

    //==============================================================================================
    // Listener lookup
    //==============================================================================================

    private static boolean isActingVisible(View view) {
        // A VisibilityOverrider can be hidden or gone and still receive gestures when
        // actingVisible returns true.
        return view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
    }

    private static OnGestureListener getGestureListener(View view) {
        // A view that is itself a listener takes precedence over a listener it supplies.
        if (view instanceof OnGestureListener) {
            return (OnGestureListener) view;
        }
        if (view instanceof HasOnGestureListener) {
            return ((HasOnGestureListener) view).getOnGestureListener();
        }
        return null;
    }

    private static GestureDetector.OnDoubleTapListener getDoubleTapListener(View view) {
        // The order is the reverse of getGestureListener: a supplied double-tap listener takes
        // precedence over the view's own.
        if (view instanceof HasOnDoubleTapListener) {
            return ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
        }
        if (view instanceof GestureDetector.OnDoubleTapListener) {
            return (GestureDetector.OnDoubleTapListener) view;
        }
        return null;
    }

    private static ScaleGestureDetector.OnScaleGestureListener getScaleListener(View view) {
        // As with double taps, a supplied scale listener takes precedence over the view's own.
        if (view instanceof HasOnScaleGestureListener) {
            return ((HasOnScaleGestureListener) view).getOnScaleGestureListener();
        }
        if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
            return (ScaleGestureDetector.OnScaleGestureListener) view;
        }
        return null;
    }
}
