/*
 * Reports client-side error events to a remote logging server over HTTP. Callers use a
 * logClientEvent overload directly or fill a LoggingServiceParameterBuilder from createLogBuilder.
 * The detailed overload flattens its fields into a space-separated key=value data string and calls
 * the short overload. The short overload builds the description from the error type and hands
 * everything to sendClientEventInBackground. On the injected BackgroundExecutor, sendClientEvent
 * adds device and project query parameters, issues the request and only logs failures, so the
 * injected fields must be set before any logging method runs.
 */
package com.quaroria.jones.logging;

import android.os.Build;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.NameValuePair;
import com.quaroria.jones.utils.UriUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Logs client events to the logging server
 */
@Singleton
public class LoggingService {

    /**
     * Each constant's toString returns the same text as its name, and that string goes into the
     * description as errorType.
     */
    public enum ClientEventErrorType {

        xmlParse("xmlParse"),
        jsonParse("jsonParse"),
        entitlement("entitlement"),
        unexpectedResponse("unexpectedResponse"),
        failureResponse("failureResponse"),
        missingData("missingData"),
        extraction("extraction");

        private String _type;

        ClientEventErrorType(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }
    }

    /**
     * The toString value is sent as the code query parameter by sendClientEvent.
     */
    public enum ClientEvent {

        // Metadata
        ArticleManifestError("ArticleManifestError"),
        ArticleParseError("ArticleParseError"),
        CollectionManifestError("CollectionManifestError"),

        // Downloads
        DownloadError("DownloadError"),

        // Entitlement
        UpdateError("UpdateError"),
        ArticleDownloadError("ArticleDownloadError"),
        CollectionDownloadError("CollectionDownloadError"),
        CollectionPurchaseError("CollectionPurchaseError"),
        ArticlePurchaseError("ArticlePurchaseError"),

        // Web API
        PublicationViewUpdateError("PublicationViewUpdateError"),
        ArticleUpdateError("ArticleUpdateError"),
        CollectionUpdateError("CollectionUpdateError"),
        EntitlementUpdateError("EntitlementUpdateError"),
        EntitlementRejection("EntitlementRejection"),
        EntitlementError("EntitlementError");

        private String _event;

        ClientEvent(String event) {
            _event = event;
        }

        @Override
        public String toString() {
            return _event;
        }
    }

    /**
     * The toString value ends up in the data string under the key underlayingReason.
     */
    public enum ClientEventUnderlyingReason {

        CannotParseResponse("CannotParseResponse"),
        RequestFailed("RequestFailed"),
        MD5Mismatch("MD5Mismatch"),
        ArticleSizeMismatch("ArticleSizeMismatch"),
        ArticleDownloadFailed("ArticleDownloadFailed"),

        CannotAddReceipt("CannotAddReceipt"),
        PurchaseFailed("PurchaseFailed"),
        CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo("MissingPurchaseInfo"),
        WrongUserSignedIn("WrongUserSignedIn"),
        UserNotSignedIn("UserNotSignedIn"),
        PublisherQuotaExceeded("PublisherQuotaExceeded"),
        CannotContactStore("CannotContactStore"),
        CannotLoadArticle("CannotLoadArticle");

        private String _reason;

        ClientEventUnderlyingReason(String reason) {
            _reason = reason;
        }

        @Override
        public String toString() {
            return _reason;
        }
    }

    /**
     * Optional HTTP details attached by the detailed logClientEvent overload; any field not set
     * stays null.
     */
    public static class ClientEventPayload {

        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        /**
         * Null values are kept in this map; getKeyValuePairsString drops them, so only the fields
         * that were set reach the server.
         */
        public Map<String, String> getPropertiesMap() {
            Map<String, String> prop = new HashMap<String, String>();
            prop.put("httpStatusCode", httpStatusCode);
            prop.put("httpStatusString", httpStatusString);
            prop.put("message", message);
            prop.put("requestUrl", requestUrl);
            prop.put("entitlementTicket", entitlementTicket);
            return prop;
        }
    }

    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    AnalyticsTracker _analyticsTracker;

    /**
     * Used to run sendClientEvent off the caller's thread.
     */
    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public LoggingService() {
    }

    /**
     * A null errorType puts a null value in the map, so the description becomes an empty string
     * and sendClientEvent leaves the description parameter out; for xmlParse the description is
     * errorType=xmlParse.
     */
    public void logClientEvent(final String entityId, final ClientEvent event, final ClientEventErrorType errorType, String data) {
        String code = event == null ? null : event.toString();
        Map<String, String> desc = new HashMap<String, String>();
        desc.put("errorType", errorType != null ? errorType.toString() : null);

        String description = getKeyValuePairsString(desc);

        sendClientEventInBackground(entityId, code, description, data);
    }

    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String integratorId, String articleId,
            String responseSizeExpected, String responseSizeActual, String message, ClientEventUnderlyingReason reason, ClientEventPayload payload) {

        // HashMap iteration order is not defined, so the key order in data can vary. For articleId
        // a1, message m and everything else null, data is articleId=a1 and message=m joined by a
        // space, in either order.
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("articleId", articleId);
        dataMap.put("integratorId", integratorId);
        dataMap.put("responseSizeActual", responseSizeActual);
        dataMap.put("responseSizeExpected", responseSizeExpected);
        dataMap.put("message", message);
        dataMap.put("underlayingReason", reason == null ? null : reason.toString());
        String data = getKeyValuePairsString(dataMap);
        // The payload's pairs follow after one space, in the same key=value form.
        if (payload != null) {
            String payloadString = getKeyValuePairsString(payload.getPropertiesMap());
            data = data + " " + payloadString;
        }
        logClientEvent(entityId, event, errorType, data);
    }

    /**
     * Each call returns a new builder bound to this service, so builders don't share state.
     */
    public LoggingServiceParameterBuilder createLogBuilder() {
        return new LoggingServiceParameterBuilder(this);
    }

    protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data) {
        // The arguments are final so the anonymous Runnable can capture them; the HTTP call then
        // blocks only the executor thread.
        Runnable runner = new Runnable() {
            public void run() {
                sendClientEvent(entityId, code, description, data);
            }
        };
        _backgroundExecutor.execute(runner);
    }

    protected void sendClientEvent(String entityId, String code, String description, String data) {
        try {
            String endpoint = _settingsService.getLoggingEndpoint();

            // With no endpoint configured, the event is dropped without a request or a warning.
            if (Strings.isNullOrEmpty(endpoint)) {
                return;
            }

            // Starts from a fresh mutable list so the optional parameters below can be appended;
            // null or empty values are skipped rather than sent as blank parameters.
            List<NameValuePair> params = getDefaultQueryParams();

            if (!Strings.isNullOrEmpty(entityId)) {
                params.add(new NameValuePair("entityId", entityId));
            }
            if (!Strings.isNullOrEmpty(code)) {
                params.add(new NameValuePair("code", code));
            }
            if (!Strings.isNullOrEmpty(description)) {
                params.add(new NameValuePair("description", description));
            }
            if (!Strings.isNullOrEmpty(data)) {
                params.add(new NameValuePair("data", data));
            }

            // The trailing question mark lets the encoded parameters be appended directly as the
            // query string.
            String path = UriUtils.combinePathParts(endpoint, "/logClientEvent?");
            Request request = _httpUtils.createRequestBuilder().url(path + _httpUtils.encodeUrlParameters(params)).build();
            // execute runs synchronously; in this class sendClientEvent is called only from the
            // background runnable.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();

            ResponseBody body = response.body();
            try {
                // A status outside the 2xx range is only logged as a warning, and the event is not
                // sent again.
                if (!response.isSuccessful()) {
                    DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.", response.code());
                }
            } finally {
                // The body is closed in finally whatever the status, and a failure to close is
                // ignored so it does not replace the status handling.
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (IOException e) {
            // Network failures are logged as warnings and swallowed; runtime exceptions are not
            // caught here and would propagate into the executor.
            DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
        }
    }

    protected List<NameValuePair> getDefaultQueryParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // These six parameters go on every request, ahead of the event-specific ones.
        params.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
        params.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
        params.add(new NameValuePair("clientOs", Build.VERSION.RELEASE)); // @todo: use something like Build.CODENAME + Build.VERSION.INCREMENTAL ?
        params.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
        params.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
        params.add(new NameValuePair("accountId", _settingsService.getProjectId()));

        return params;
    }

    /**
     * Builds key=value pairs joined by single spaces and skips entries whose value is null.
     */
    protected String getKeyValuePairsString(Map<String, String> map) {
        String result = "";
        String sep = " ";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                result += String.format("%s=%s", entry.getKey(), entry.getValue()) + sep;
            }
        }

        if (!Strings.isNullOrEmpty(result)) {
            // Drops the trailing separator. For a map holding errorType=xmlParse, the loop yields
            // that text followed by a space, which is cut back to errorType=xmlParse; an empty or
            // all-null map returns an empty string.
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
