/*
 * Marks one metered item as consumed by storing 1 under "dps.metered.consumed", with an optional
 * dwell time in seconds.
 */
package com.quaroria.jones.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics {

    public MeteredMetrics() {
        setData("consumed", 1);
    }

    public void setDwellTime(double seconds) {
        setData("dwellTime", seconds);
    }

    @Override
    public String getPrefix() {
        return "dps.metered.";
    }
}
