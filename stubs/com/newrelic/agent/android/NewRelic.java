// Stand-in for the New Relic agent's com.newrelic.agent.android.NewRelic (not served by any
// registry): it takes the set-up calls and starts nothing.
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {

    private NewRelic() {
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic();
    }

    public NewRelic withApplicationVersion(String version) {
        return this;
    }

    public NewRelic withInteractionTracing(boolean enabled) {
        return this;
    }

    public NewRelic withLoggingEnabled(boolean enabled) {
        return this;
    }

    /**
     * Starts nothing here, unlike the New Relic agent, which begins collecting and reporting app
     * data.
     */
    public void start(Context context) {
    }
}
