/*
 * Base for the metrics classes: each subclass supplies a key prefix, and getData and setData
 * prepend it, so "name" in an ad becomes "dps.ad.name".
 */
package com.quaroria.jones.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AnalyticsMetrics {

    protected Map<String, Object> _metrics;

    AnalyticsMetrics() {
        _metrics = new ConcurrentHashMap<>();
    }

    public Object getData(String key) {
        return _metrics.get(getPrefix() + key);
    }

    public void setData(String key, Object value) {
        // ConcurrentHashMap rejects null values, so null removes the key instead of storing it; a
        // blank string such as "  " is removed the same way.
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            _metrics.remove(getPrefix() + key);
        } else {
            _metrics.put(getPrefix() + key, value);
        }
    }

    protected void clearMetrics() {
        this._metrics.clear();
    }

    public abstract String getPrefix();

    public Map<String, Object> getMapForObject() {
        return _metrics;
    }

    public String getPageName() {
        Object name = getData("name");
        name = name instanceof String ? (String) name : null;
        return (String) name;
    }

}
