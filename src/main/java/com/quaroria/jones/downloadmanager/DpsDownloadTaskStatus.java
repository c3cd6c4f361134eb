/*
 * Lists the states a download task can be in; toString gives the display text, so CANCELLED is
 * logged as "Cancelled".
 */
package com.quaroria.jones.downloadmanager;

public enum DpsDownloadTaskStatus {

    UNKNOWN("Unknown"),
    DOWNLOADING("Downloading"),
    PAUSED("Paused"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    CANCELLED("Cancelled");

    private final String _text;

    private DpsDownloadTaskStatus(String text) {
        this._text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
