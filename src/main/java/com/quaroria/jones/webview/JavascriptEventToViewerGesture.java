/*
 * Decides, from touch events that page script reports, whether the web view or the central gesture
 * detector owns the current gesture. On touchmove it claims the gesture for the web view when
 * script consumed the move or the page can scroll that way. Otherwise, while the target is still
 * UNKNOWN, it posts work to the main looper that replays the stored down event and a synthetic
 * move to the detector, then cancels the touch in the web view. On touchend, touchcancel or
 * touchleave it posts work that either forwards the stored down and up events or sends the up as a
 * cancel. All gesture state (target, latest down/up events, latest coordinates) lives in the
 * DpsSystemWebView.
 */
package com.quaroria.jones.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
    /**
     * Filled by the application graph in the constructor, before any JS event can arrive.
     */
    @Inject DpsGestureDetector _centralGestureDetector;
    private final DpsSystemWebView _webView;

    public JavascriptEventToViewerGesture(final DpsSystemWebView webView)
    {
        // Injection must finish first because the posted runnables dereference
        // _centralGestureDetector.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    @Override
    public void onJSEvent(final String name, final int scrollWidth, final int scrollHeight, final int xVel, final int yVel, final boolean consumed)
    {
        // With viewer navigation disabled, every event is ignored and the web view keeps its
        // touches.
        if (_webView.isViewerNavigationEnabled())
        {
            if ("touchstart".equals(name))
            {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            }

            if ("touchmove".equals(name))
            {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
                // A move that script did not consume still goes to the web view when canScroll
                // says the page can scroll in the swipe's main direction.
                if (consumed || canScroll(scrollWidth, scrollHeight, xVel, yVel))
                {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                    _webView.setGestureTarget(GestureTarget.WEBVIEW);
                }

                // This runs right after the previous block, so a move that just set the target to
                // WEBVIEW never reaches the posted handoff.
                if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The stored down event is fetched for consumption and may be null
                            // when none was recorded.
                            final MotionEvent mostRecentDown = _webView.retrieveLatestDownEventForConsumption();
                            if (_centralGestureDetector.isDpsHandlingPointer())
                            {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

                                _webView.setGestureTarget(GestureTarget.CENTRAL);

                                // Send down event
                                if (mostRecentDown != null)
                                {
                                    // Moves the event to its raw screen coordinates so the
                                    // detector sees positions outside the web view's own frame.
                                    mostRecentDown.setLocation(mostRecentDown.getRawX(), mostRecentDown.getRawY());
                                    DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                            mostRecentDown.hashCode(),
                                            mostRecentDown.getAction(), mostRecentDown.getX(), mostRecentDown.getY(), mostRecentDown.getRawX(), mostRecentDown.getRawY());
                                    _centralGestureDetector.onTouchEvent(mostRecentDown);
                                    // The detector must not keep the event, because it is recycled
                                    // right after the call.
                                    mostRecentDown.recycle();
                                }

                                // Send a move at the most recent touch location recorded.
                                final MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        move.hashCode(),
                                        move.getAction(), move.getX(), move.getY(), move.getRawX(), move.getRawY());
                                // The synthetic move has down and event times of 0 and is placed
                                // at the last touch position the web view recorded.
                                _centralGestureDetector.onTouchEvent(move);

                                //Cancel in the original target to avoid double events.
                                final MotionEvent cancel = MotionEvent.obtain(move);
                                // The cancel copies the move's position so the web view can end
                                // its own handling of the gesture at the same point.
                                cancel.setAction(MotionEvent.ACTION_CANCEL);
                                _webView.consumeTouchEvent(cancel);
                                cancel.recycle();
                                // The move is recycled only after MotionEvent.obtain has copied it
                                // into the cancel.
                                move.recycle();
                            } else
                            {
                                // The detector is not tracking a pointer, so the target stays
                                // UNKNOWN.
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                            }
                        }
                    });
                }

            } else if ("touchend".equals(name) || "touchcancel".equals(name) || "touchleave".equals(name))
            {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

                // Run on the UI thread; the nested Runnable processes the events in a separate pass
                // so that earlier queued events are handled first.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A second post queues the forwarding behind events that were already
                        // waiting on the main looper when this runnable ran.
                        if (!consumed && _webView.getGestureTarget() != GestureTarget.WEBVIEW)
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    final MotionEvent down = _webView.retrieveLatestDownEventForConsumption();
                                    // Forward the down and up events to central DPS
                                    if (down != null)
                                    {
                                        _centralGestureDetector.onTouchEvent(down);
                                        down.recycle();
                                    }

                                    final MotionEvent up = _webView.retrieveLatestUpEventForConsumption();
                                    if (up != null)
                                    {
                                        _centralGestureDetector.onTouchEvent(up);
                                        up.recycle();
                                    }
                                }
                            });
                        } else
                        {
                            // When script consumed the touch or the web view owns the gesture, the
                            // stored up is rewritten as ACTION_CANCEL, so the detector ends its
                            // gesture without acting on a release.
                            final MotionEvent up = _webView.retrieveLatestUpEventForConsumption();
                            if (up != null)
                            {
                                up.setAction(MotionEvent.ACTION_CANCEL);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        up.hashCode(),
                                        up.getAction(), up.getX(), up.getY(), up.getRawX(), up.getRawY());
                                _centralGestureDetector.onTouchEvent(up);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean canScroll(int scrollWidth, int scrollHeight, int xVel, int yVel)
    {
        boolean canscroll = false;

        // Starts at MAX_VALUE so that a zero horizontal velocity counts as vertical.
        int slope = Integer.MAX_VALUE;
        if (xVel != 0)
        {
            // Integer division truncates, so xVel=10 and yVel=5 give 0 (horizontal), while xVel=10
            // and yVel=15 give 1 (vertical).
            slope = Math.abs(yVel / xVel);
        }

        // Only a slope of 0 counts as horizontal, which means |yVel| is less than |xVel|.
        if (slope < 1) // Mostly horizontal slope
        {
            // Only a positive velocity qualifies, so a swipe in the negative direction never lets
            // the page claim the gesture here.
            if (_webView.isOffsetX() && scrollWidth > 0 && xVel > 0)
            {
                canscroll = true;
            }
        } else
        {
            if (_webView.isOffsetY() && scrollHeight > 0 && yVel > 0)
            {
                canscroll = true;
            }
        }
        return canscroll;
    }
}
