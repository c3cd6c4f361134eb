/*
 * An event handler that records each AnalyticsEvent it is sent before passing the message on to
 * the real handling. install() puts it into the tracker's private handler field by reflection.
 * Tests read events directly or through find.
 */
package com.quaroria.jones.analytics;

import android.os.Message;

import com.quaroria.jones.MainApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracker's queue to the analytics library, keeping what it is handed. */
public class RecordingHandler extends AnalyticsEventHandler {

    /**
     * The list is synchronized because sendMessage may be called from any thread. Reads that
     * iterate must still hold the list's lock.
     */
    public final List<AnalyticsEvent> events = Collections.synchronizedList(new ArrayList<AnalyticsEvent>());

    /** Puts a recording queue in the place of the app's tracker's own. */
    public static RecordingHandler install() throws Exception {
        RecordingHandler queue = new RecordingHandler();
        // Events sent before this swap are not recorded.
        Field handler = AnalyticsTracker.class.getDeclaredField("_analyticsHandler");
        handler.setAccessible(true);
        handler.set(MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class), queue);
        return queue;
    }

    @Override
    public void sendMessage(Message msg) {
        // Every message's obj is cast to AnalyticsEvent, so any other obj throws
        // ClassCastException before the message is forwarded.
        events.add((AnalyticsEvent) msg.obj);
        super.sendMessage(msg);
    }

    /** The first event of the name, of the type or of any type (null), or null. */
    public AnalyticsEvent find(AnalyticsEvent.EventType type, String name) {
        synchronized (events) {
            for (AnalyticsEvent event : events) {
                // Calling equals on the argument tolerates events with a null name. A null name
                // argument throws.
                if ((type == null || event.type == type) && name.equals(event.eventName)) {
                    return event;
                }
            }
        }
        return null;
    }
}
