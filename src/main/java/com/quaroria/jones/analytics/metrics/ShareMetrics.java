/*
 * Records the channel a share went through under "dps.share.channel"; a null or empty channel
 * leaves the map empty.
 */
package com.quaroria.jones.analytics.metrics;

public class ShareMetrics extends AnalyticsMetrics{

    public void setMetrics(String channel){
        clearMetrics();
        if ( channel != null && !channel.isEmpty() ) {
            setData("channel", channel);
        }
    }

    @Override
    public String getPrefix() {
        return "dps.share.";
    }
}
