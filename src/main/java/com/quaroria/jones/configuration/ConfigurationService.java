package com.quaroria.jones.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.NameValuePair;
import com.quaroria.jones.utils.PerformanceLogger;
import com.quaroria.jones.utils.SharedPreferencesFactory;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class ConfigurationService {

    @Inject HttpUtils _httpUtils;
    @Inject ConfigurationParser _configParser;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * setEndpoints replaces this reference with the map it receives. After a refresh, callers may
     * hold either the old map or the new one.
     */
    private Map<String, String> _endpoints;

    /**
     * Constructor
     */
    @Inject
    public ConfigurationService() {
        _endpoints = new ConcurrentHashMap<String, String>();
    }

    /**
     * Returns the endpoints, downloading them from the DPS server if none are held in memory.
     * If the download fails, falls back to the locally cached endpoints.
     *
     * @param url base url of the DPS server
     * @return Map of endpoint target to endpoint URL
     *
     * @throws java.io.IOException in case of a problem or the connection was aborted. This exception
     *         is only thrown if there aren't any cached endpoints.
     */
    public synchronized Map<String, String> getEndpoints(String url) throws IOException {
        // Downloads only when nothing is held in memory. Call refreshEndpoints to force a
        // download.
        if (_endpoints.isEmpty()) {
            // If we don't have endpoints, try to download them
            try {
                refreshEndpoints(url);
            } catch (IOException e) {
                // As a side effect, getCachedEndpoints fills _endpoints from preferences, so the
                // return below yields the cached values.
                if (getCachedEndpoints().isEmpty()) {
                    // If we have no cached endpoints either, we throw the exception
                    throw e;
                }
                // otherwise, fail silently and use the cached endpoints
            }
        }
        // This is the live map, not a copy.
        return _endpoints;
    }

    /**
     * Returns the endpoints held in memory, loading the locally cached ones from SharedPreferences
     * if none are in memory.
     *
     * @return Map of endpoint target to endpoint URL
     */
    public Map<String, String> getCachedEndpoints() {
        // Preferences are read only when memory is empty, so values in memory always take
        // precedence.
        if (_endpoints.isEmpty()) {
            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                    "ConfigurationPrefs", Context.MODE_PRIVATE);
            // The unchecked cast holds as long as setEndpoints is the only writer of this file,
            // because it stores strings only.
            final Map<String, String> cachedEndpoints = (Map<String, String>) prefs.getAll();
            if (cachedEndpoints != null && !cachedEndpoints.isEmpty()) {
                _endpoints.putAll(cachedEndpoints);
            }
        }

        return _endpoints;
    }

    /**
     * Downloads all endpoints from DPS server and stores them.
     *
     * @param url base url of the DPS server
     *
     * @throws java.io.IOException in case of a problem or the connection was aborted, it can be caught to free
     *         resource unavailable or request cancelled.
     */
    public synchronized void refreshEndpoints(String url) throws IOException {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request"+ PerformanceLogger.URL+url);
        }

        final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new NameValuePair("role","viewer"));
        final Request.Builder builder = _httpUtils.createRequestBuilder()
                .url(url + "/1" +"?"+ _httpUtils.encodeUrlParameters(queryParams)).get();
        final Request request = builder.build();
        // execute is synchronous. It blocks the calling thread while the method lock is held.
        final Response response = _httpUtils.getHttpClient().newCall(request).execute();
        final ResponseBody body = response.body();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request"+ PerformanceLogger.URL+url);
        }

        try {
            if (!response.isSuccessful()) {
                // For a non-2xx response, the error body becomes the exception message. The body
                // is still closed in the finally block.
                throw new IOException(body.string());
            }

            // An empty parse result makes setEndpoints throw IllegalArgumentException, not
            // IOException, so the cache fallback in getEndpoints does not catch it.
            setEndpoints(_configParser.parseViewerRoles(body.byteStream()));
        } finally {
            if (body!=null) {
                try {
                    body.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Sets new DPS endpoints and cache them.
     *
     * @param endpoints new DPS endpoints
     *
     * @throws java.lang.IllegalArgumentException if endpoints is null or empty.
     */
    private synchronized void setEndpoints(Map<String, String> endpoints) {
        // Unchanged content returns early and skips rewriting preferences. A null map falls
        // through to the check below.
        if (null != endpoints && endpoints.equals(_endpoints)) {
            return;
        }

        if (null == endpoints || endpoints.isEmpty()) {
            throw new IllegalArgumentException("Endpoints shouldn't be null");
        }
        _endpoints = endpoints;

        final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "ConfigurationPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Cleared first so that endpoints the server no longer returns do not linger in the cache.
        editor.clear();
        for (Map.Entry<String, String> entry : _endpoints.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());

        }
        // apply writes to disk asynchronously. The in-memory map is already updated.
        editor.apply();
    }

}
