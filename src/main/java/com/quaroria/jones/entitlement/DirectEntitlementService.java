/*
 * Signs a user in against a direct entitlement server and returns the token result. getToken
 * builds an escaped XML credentials body with DirectEntitlementParser and adds app id, app version
 * and device id as query parameters. It then posts to the endpoint's SignInWithCredentials path
 * and hands a successful body back to the same parser. The collaborators arrive by field
 * injection, so they are usable only after DirectEntitlementService$$InjectAdapter.injectMembers
 * has run.
 */
package com.quaroria.jones.entitlement;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.NameValuePair;
import com.google.common.base.Strings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DirectEntitlementService {

    /**
     * Serves both as the request body's content type and as the Accept header value.
     */
    protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

    /**
     * Filled by DirectEntitlementService$$InjectAdapter after construction; these fields stay null
     * if the object is built with new outside the graph.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject DeviceUtils _deviceUtils;
    @Inject DirectEntitlementParser _xmlParser;
    @Inject AnalyticsTracker _analyticsTracker;

    @Inject
    public DirectEntitlementService() {
        super();
    }

    /**
     * Attempt to get a direct entitlement token.
     *
     * @param username The username (email address) that will drive the callout
     * @param password The password or encoded password
     * @return DirectEntitlementResponse
     */
    public DirectEntitlementResponse getToken(String endpoint, String username, String password, String bundleId) throws IOException {

        DirectEntitlementResponse directEntitlementResponse;

        // Both credentials must be non-empty; otherwise no request is made and a default response
        // is returned, with httpResponseCode -1 and token null.
        if (Strings.isNullOrEmpty(username) == false && Strings.isNullOrEmpty(password) == false) {

            String xmlPostBody = _xmlParser.createCredentialsPayload(username, password);

            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new NameValuePair("appId", bundleId));
            parameters.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            parameters.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));

            // endpoint is joined to the path as given, so it is expected without a trailing slash.
            // The query string follows the list order: appId, appVersion, uuid.
            Request request = _httpUtils.createRequestBuilder().url(endpoint + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(parameters))
                .post(RequestBody.create(CONTENT_TYPE_XML, xmlPostBody))
                .addHeader("Accept", CONTENT_TYPE_XML.toString())
                .build();

            // Runs synchronously on the calling thread; a network failure reaches the caller as
            // IOException.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();

            ResponseBody responseBody = response.body();
            // Created in advance so the non-2xx branch has an object to hold the status code.
            directEntitlementResponse = new DirectEntitlementResponse();
            try {

                if (response.isSuccessful()) {
                    // On a 2xx status the parser builds a fresh response whose httpResponseCode
                    // comes from the XML result element, not the HTTP status. Parse errors reach
                    // the caller as IOException.
                    directEntitlementResponse = _xmlParser.parseSignInResponse(responseBody.byteStream());
                } else {
                    // For a non-2xx status, for example 401, only httpResponseCode is set to 401;
                    // token and errorCode stay null.
                    directEntitlementResponse.httpResponseCode = response.code();
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
                }
            } finally {
                // Closing in finally releases the body whether parsing succeeds or throws. A
                // failure while closing is ignored, so it cannot replace the result or the
                // original exception.
                if (responseBody != null) {
                    try {
                        responseBody.close();
                    } catch (IOException exception) {
                    }
                }
            }

            // Keeps the return value non-null on every path.
            if (directEntitlementResponse == null) {
                directEntitlementResponse = new DirectEntitlementResponse();
            }
        } else {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
            directEntitlementResponse = new DirectEntitlementResponse();
        }

        return directEntitlementResponse;
    }
}
