/*
 * Extends overlay tracking with video media events sent through AnalyticsTracker.trackMedia. An
 * AtomicBoolean gates overlay start and stop, so a repeated start or stop is dropped until the
 * opposite call arrives. Video calls follow a small state machine. The first trackVideoStart
 * builds the media settings into _mediaMetrics, and until then stop, pause and resume only log a
 * warning and return. Each video event records the position in whole seconds, rounded up, and
 * fires only when the state changes, so duplicate calls send nothing.
 */
package com.quaroria.jones.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoOverlayTracker extends OverlayTracker {

    public enum VideoPlayState {
        UNINITIALIZED,
        PLAYING,
        PAUSED,
        STOPPED
    };

    /**
     * One concurrent map holds videoName, mediaSettings and progress; the same map goes to every
     * trackMedia call, so its keys accumulate.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<>();
    private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;
    private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

    public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement cromComponent) {
        super(overlay, article, cromComponent);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void trackStart(boolean autoPlayed) {
        // Only the false-to-true swap passes, so only the first of repeated or concurrent starts
        // is reported; trackStop swaps it back, and a later start is reported again.
        if ( _isOverlayStarted.compareAndSet(false, true) ) {
            super.trackStart(autoPlayed);
        }
    }

    @Override
    public void trackStop() {
        if ( _isOverlayStarted.compareAndSet(true, false) ) {
            super.trackStop();
        }
    }

    public void trackVideoStart(int duration, int currentPosition) {
        synchronized (_videoPlayState) {
            // Settings are built once, on the first start, using the duration passed at that time.
            if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
                initializeMediaSettings(duration);
            }

            // Starting from PAUSED or STOPPED also sends VideoStart rather than VideoResume.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                // Milliseconds to seconds, rounded up: 1500 becomes 1.5, then 2.0; 0 stays 0.0.
                _mediaMetrics.put("progress", Math.ceil( currentPosition / 1000.0 ));
                _tracker.trackMedia("VideoStart" , _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    public void trackVideoStop(int currentPosition) {

        // The mediaSettings key only exists after trackVideoStart has run initializeMediaSettings.
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayState) {
            if (_videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil( currentPosition / 1000.0));
                _tracker.trackMedia("VideoStop" , _mediaMetrics);
                _videoPlayState = VideoPlayState.STOPPED;
            }
        }
    }

    public void trackVideoPause(int currentPosition) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayState) {
            // A pause after a stop sends nothing, and so does a second pause.
            if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil( currentPosition / 1000.0 ));
                _tracker.trackMedia("VideoPause" , _mediaMetrics);
                _videoPlayState = VideoPlayState.PAUSED;
            }
        }
    }

    public void trackVideoResume(int currentPosition) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayState) {
            // Resuming from STOPPED also sends VideoResume.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                _mediaMetrics.put("progress", Math.ceil( currentPosition / 1000.0 ));
                _tracker.trackMedia("VideoResume" , _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    private void initializeMediaSettings(int durationMilliseconds) {

        // This guard keeps the first settings if the method runs again.
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            String videoName = (String) _overlayMetrics.getData("id");

            // Duration is floored to whole seconds, unlike progress, which is rounded up: 90500 ms
            // becomes 90.0.
            MediaSettings mediaSettings = Media.settingsWith(videoName,
                    Math.floor( durationMilliseconds / 1000.0 ),
                    "Android Native Player",
                    "Android Native Player Id");

            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;
            // The name is the overlay metrics' "id" value, the same string given to the settings
            // above.
            _mediaMetrics.put("videoName", videoName);
            _mediaMetrics.put("mediaSettings", mediaSettings);
        } else {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }
}
