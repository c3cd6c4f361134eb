/*
 * Wraps one injected OkHttpClient and supplies the request pieces the services' clients share:
 * Accept headers, Content-Type checks, form-encoded query strings and RFC 6570 template expansion.
 * createGetEntityHref puts the project id from SettingsService and the entity's type, name and
 * segment into the templates, then adds the embed parameter for views. In performance builds the
 * constructor also hooks every request of the shared client into PerformanceLogger.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.model.enums.EntityType;
import com.google.common.base.Joiner;
import com.google.common.escape.Escaper;
import com.google.common.net.PercentEscaper;
import com.google.common.net.UrlEscapers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;

/**
 * The shared HTTP client, request building and the URL helpers of the services' protocols.
 */
@Singleton
public class HttpUtils {

    /**
     * With project p1, type string t, name 'a b' and segment tablet this gives
     * /publication/p1/t/a%20b?deviceSegment=tablet; a null segment leaves 'deviceSegment=' with an
     * empty value, because only the {var} itself expands to nothing.
     */
    private static final String GET_ENTITY_TEMPLATE =
            "/publication/{publicationId}/{entityType}/{entityName}?deviceSegment={deviceSegment}";
    private static final String GET_PUBLICATION_TEMPLATE = "/publication/{publicationId}?deviceSegment={deviceSegment}";

    /** RFC 6570: a variable's value keeps only the unreserved characters. */
    private static final Escaper TEMPLATE_VALUE_ESCAPER = new PercentEscaper("-._~", false);

    private final OkHttpClient _httpClient;
    // Lazy, because SettingsService itself needs this class to be built.
    private final Lazy<SettingsService> _settingsService;
    private volatile boolean _isPreview = false;

    @Inject
    public HttpUtils(OkHttpClient httpClient, Lazy<SettingsService> settingsService) {
        _httpClient = httpClient;
        _settingsService = settingsService;
        // The interceptor is added to the injected client itself, so every user of getHttpClient
        // gets the logging.
        if (MainApplication.isPerformance()) {
            // While the performance log is on, each request goes to it (with its X-Cache header and
            // response code) and to the network log.
            _httpClient.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String description = "Network request" + PerformanceLogger.URL + request.urlString();
                    // The timing spans chain.proceed, so it covers the whole exchange; if proceed
                    // throws, no end stamp and no network log are written.
                    PerformanceLogger.startTimeStamp("NETWORK_REQUEST", description);
                    Response response = chain.proceed(request);
                    PerformanceLogger.endTimeStamp("NETWORK_REQUEST", description, response.header("X-Cache"), response.code());
                    if (PerformanceLogger.isPerformanceLogEnabled) {
                        PerformanceLogger.addNetworkLog(request.method() + " " + request.urlString() + " " + response.code() + " " + response.header("X-Cache"));
                    }
                    return response;
                }
            });
        }
    }

    /**
     * Only 2xx counts; a 304 Not Modified or any redirect code returns false.
     */
    public static boolean isHttpSuccessful(int code) {
        return code >= 200 && code < 300;
    }

    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    public Request.Builder createRequestBuilder() {
        return new Request.Builder();
    }

    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    /**
     * The request with its Accept header set to the mime type.
     */
    public Request addMimeType(Request request, String mimeType) {
        // header replaces any Accept values already on the request rather than adding one more.
        return request.newBuilder().header("Accept", mimeType).build();
    }

    /**
     * True when the response's media type equals the expected one (case-insensitive) and it
     * carries each of the expected parameters (such as version) with the same value.
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        String contentType = response.header("Content-Type");
        if (contentType == null) {
            return false;
        }
        // Example: expected 'application/json;version=2' matches 'Application/JSON; charset=utf-8;
        // version="2"', with values also compared case-insensitively; extra response parameters
        // are ignored, and a missing one fails because equalsIgnoreCase(null) is false.
        Map<String, String> expected = parseMediaType(mimeType);
        Map<String, String> actual = parseMediaType(contentType);
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            if (!entry.getValue().equalsIgnoreCase(actual.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Form-encoded "name=value&name2=value2", without a leading "?". A null value gives "name=".
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        // The form escaper turns a space into '+' and escapes '&' and '=', so name q with value 'a
        // b&c' gives q=a+b%26c; an empty list gives an empty string.
        Escaper escaper = UrlEscapers.urlFormParameterEscaper();
        List<String> pairs = new ArrayList<String>();
        for (NameValuePair pair : parameters) {
            String value = pair.getValue() == null ? "" : pair.getValue();
            pairs.add(escaper.escape(pair.getName()) + "=" + escaper.escape(value));
        }
        return Joiner.on('&').join(pairs);
    }

    /**
     * Expands an RFC 6570 URI template in the two forms the services use: {var} (simple string
     * expansion) and {?var1,var2} (form-style query). Values are percent-encoded; undefined
     * variables expand to nothing.
     */
    public String expandTemplates(String template, Map<String, String> vars) {
        // Trace: 'a{x}b{?p,q}' with x='1 2', q='z' and p undefined gives 'a1%202b?q=z'.
        StringBuilder result = new StringBuilder();
        int position = 0;
        while (position < template.length()) {
            // Copy the literal text up to the next '{', expand the expression up to the first '}'
            // after it, and repeat; a '{' with no closing '}' is copied literally along with the
            // rest.
            int open = template.indexOf('{', position);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (close < 0) {
                result.append(template, position, template.length());
                break;
            }
            result.append(template, position, open);
            String expression = template.substring(open + 1, close);
            if (expression.startsWith("?")) {
                char separator = '?';
                // Names are not trimmed, so '{?a, b}' looks up ' b'. The first defined variable
                // opens with '?' and later ones with '&', so this form belongs where the template
                // has no query yet.
                for (String name : expression.substring(1).split(",")) {
                    String value = vars.get(name);
                    if (value != null) {
                        result.append(separator).append(name).append('=').append(TEMPLATE_VALUE_ESCAPER.escape(value));
                        separator = '&';
                    }
                }
            } else {
                String value = vars.get(expression);
                if (value != null) {
                    result.append(TEMPLATE_VALUE_ESCAPER.escape(value));
                }
            }
            position = close + 1;
        }
        return result.toString();
    }

    /**
     * The unversioned, root-relative href of an entity, built like EntityFactory's versioned hrefs
     * (collections ask for their embedded parts too). The same arguments give the same href, which
     * also serves as the entity's database key.
     */
    public String createGetEntityHref(EntityType type, String entityName, String segmentName) {
        Map<String, String> vars = new HashMap<String, String>();
        // The project id is read on every call, so a changed project gives new hrefs.
        vars.put("publicationId", _settingsService.get().getProjectId());
        vars.put("entityType", type.toEdsIdString().toLowerCase());
        vars.put("entityName", entityName);
        vars.put("deviceSegment", segmentName);
        // The publication is the root of the others' paths.
        String href = expandTemplates(type == EntityType.PUBLICATION ? GET_PUBLICATION_TEMPLATE : GET_ENTITY_TEMPLATE, vars);
        // Only views get '&embed=all'; both templates already hold a query, so '&' is the
        // separator.
        if (type == EntityType.VIEW) {
            href = includeEmbedAllParam(href);
        }
        return href;
    }

    /**
     * Asks the delivery service to embed a collection's elements, layout and card templates.
     */
    public String includeEmbedAllParam(String href) {
        // Example: '/a' gives '/a?embed=all' and '/a?x=1' gives '/a?x=1&embed=all'; calling it
        // twice appends the parameter twice.
        return href + (href.indexOf('?') < 0 ? "?" : "&") + "embed=all";
    }

    /**
     * "" holds the type/subtype; each parameter is held under its lower-case name.
     */
    private static Map<String, String> parseMediaType(String value) {
        // Example: 'text/html; Charset="utf-8"' gives {'': 'text/html', charset: utf-8}; parts
        // with no name before '=' are dropped, and a repeated name keeps its last value.
        Map<String, String> result = new HashMap<String, String>();
        String[] parts = value.split(";");
        result.put("", parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals > 0) {
                String name = parts[i].substring(0, equals).trim().toLowerCase(Locale.US);
                String parameter = parts[i].substring(equals + 1).trim();
                // A lone '"' passes both tests and substring(1, 0) would throw, so the length
                // check must come first.
                if (parameter.length() > 1 && parameter.startsWith("\"") && parameter.endsWith("\"")) {
                    parameter = parameter.substring(1, parameter.length() - 1);
                }
                result.put(name, parameter);
            }
        }
        return result;
    }
}
