/*
 * Describes a rich-media overlay under "dps.rich." keys: its id, a type chosen by the overlay's
 * class and, for video, the source URL. A second constructor records only how the user engaged,
 * and two shared static instances hold the auto-play and user-initiated values. getPageName
 * reports the id instead of a name.
 */
package com.quaroria.jones.analytics.metrics;

import com.quaroria.jones.articlemodel.ButtonOverlay;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.articlemodel.WebviewOverlay;
import com.quaroria.jones.articlemodel.parser.OverlayType;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {

    /**
     * These instances are shared, so calling setMetrics on one clears its engagement entry for
     * every holder.
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);

    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

    public enum EngagementType {
        USER_INITIATED("userInitiated"),
        AUTO_PLAY("autoPlay");

        private final String _value;
        private EngagementType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    public OverlayMetrics(EngagementType type) {
        setData("engagement", type);
    }

    public OverlayMetrics(Overlay overlay) {
        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay) {
        clearMetrics();
        // A null overlay leaves the map empty, because clearing has already happened.
        if (overlay != null) {
            setData("id", overlay.id);

            // An overlay matching none of the three classes keeps only its id and logs a warning.
            if (overlay instanceof VideoOverlay) {
                setData("type", OverlayType.VIDEO);
                setData("url", ((VideoOverlay)overlay).source);
            } else if (overlay instanceof ButtonOverlay) {
                setData("type", OverlayType.HYPERLINK);
            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);
            } else {
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.rich.";
    }

    @Override
    public String getPageName() {
        Object name = getData("id");
        // A missing id, or one that isn't a String, yields null.
        name = name instanceof String ? (String) name : null;
        return (String) name;
    }
}
