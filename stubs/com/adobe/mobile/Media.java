// Stand-in for the maker's analytics SDK class com.adobe.mobile.Media (not served by any
// registry): it makes the media settings and takes the tracking calls, sending nothing.
package com.adobe.mobile;

public final class Media {

    /** Told of the tracked media's state; the app passes none. */
    public interface MediaCallback {
        void call(Object item);
    }

    private Media() {
    }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        // The arguments are ignored; the SDK keeps them in the settings it returns.
        return new MediaSettings();
    }

    public static void open(MediaSettings settings, MediaCallback callback) {
    }

    public static void play(String name, double offset) {
    }

    public static void stop(String name, double offset) {
    }

    public static void close(String name) {
    }
}
