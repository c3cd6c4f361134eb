package com.quaroria.jones.analytics;

import android.app.Activity;
import android.content.Context;

import com.quaroria.jones.model.enums.Orientation;

import java.util.Map;

/**
 * An AnalyticsEvent object stores information for an event to be tracked to an analytics provider.
 */
public class AnalyticsEvent {
    /**
     * Each value tells a handler how to read an event and which of the fields it should look at.
     */
    enum EventType {
        SETUP, // Used to specify that this is event is used to setup tracking
        ACTION, // A behavior action that did not result in a state change
        STATE, // A behavior that alters state
        APP_LAUNCH, // Indicates we launched the app
        APP_RESUME, // Indicates we are starting a new session (RESUME)
        APP_PAUSE, // Indicates we are stopping a new session (PAUSE)
        MEDIA, // Used for media events
        SET_PRIVACY,
        SET_PUSH_IDENTIFIER
    };

    public EventType type;
    public String eventName;
    public String pageName;
    public Map<String, Object> eventData;
    /**
     * Used by events that carry a boolean setting, such as SET_PRIVACY; it stays false unless set.
     */
    public boolean configValue;
    public Context context;
    public Activity activity;
    public String pushIdentifier;

    /**
     * Only the type is set; the name, data and page stay null until they are assigned.
     */
    public AnalyticsEvent(EventType type) {
        this.type = type;
    }

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData, String pageName) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    /**
     * Add carrier network information.
     * 
     * @param online
     *            is the state of the current network state, true if online, false if offline
     */
    public void addNetwork(boolean online) {
        // The network and orientation helpers do nothing when eventData is null, and they write
        // into the map that was passed in.
        if (eventData != null) {
            eventData.put("dps.app.network", (online ? "Online" : "Offline"));
        }
    }

    /**
     * Add an additional orientation field to the event data
     * 
     * @param orientation
     *            the current device {@link Orientation}
     */
    public void addOrientation(Orientation orientation) {
        if (eventData != null) {
            // The orientation is stored as the enum's toString() under the key
            // "dps.app.orientation".
            eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    public EventType getEventType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public String getPageName() {
        // When no page name is set, the event name is used in its place.
        return (pageName != null ? pageName : eventName);
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public boolean getEventConfigValue() {
        return configValue;
    }

    /**
     * Gets the {@link Context} this event was dispatched against. The Context can be used by event
     * handlers that require a top level {@link Context} to be used. This can be null if the handler
     * used is not initialized using the Context object.
     * 
     * @return The Context object used for caller if set, otherwise null.
     * 
     * @see Activity
     * @see #getActivityForAnalytics()
     */
    public Context getContextForAnalytics() {
        return context;
    }

    /**
     * Gets the {@link Activity} this event was dispatched against. The Activity can be used by event
     * handlers that require the currently running {@link Activity} to be used. This can be null if
     * the handler used is not initialized using the Activity object.
     * 
     * @return The Activity object used for caller if set, otherwise null.
     * 
     * @see Context
     * @see #getContextForAnalytics()
     */
    public Activity getActivityForAnalytics() {
        return activity;
    }

}
