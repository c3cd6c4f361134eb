package com.quaroria.jones.webview;

/**
 * Receives events and scroll queries that page JavaScript sends through the bridge.
 */
public interface JavascriptEventHandler {

    void onJSEvent(String eventType, int xPos, int yPos, int width, int height, boolean isDirty);

    boolean canScroll(int xPos, int yPos, int width, int height);

}
