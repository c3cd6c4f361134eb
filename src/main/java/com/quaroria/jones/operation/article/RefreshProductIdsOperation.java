/*
 * Fetches the current product ids for an article from the delivery service and writes them onto
 * the article. doWork builds a request with the product-ids media type and runs it synchronously.
 * It checks the status code and the content type, then parses the JSON body and updates the
 * article with a descriptor that carries only the product ids. Bad responses are reported through
 * the injected LoggingService and raised as IOException.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.VersionedEntityMimeTypes;
import com.quaroria.jones.utils.HttpUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class RefreshProductIdsOperation extends Operation<OperationProgress> {

    @Inject
    LoggingService _loggingService;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    private final Article _article;

    public RefreshProductIdsOperation(Article article) {
        super(true);

        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: " +
                                             (_article.getName() != null ? _article.getName() : _article.getId()));
        // The Accept header requests the product-ids media type, and the same type is checked
        // against the response's content type below.
        Request request = _httpUtils.createRequestBuilder()
                       .url(_settingsService.createDeliveryUrl(_article.getProductIdsHref()))
                       .addHeader("Accept", VersionedEntityMimeTypes.PRODUCT_IDS)
                       .build();

        // execute() blocks this operation's thread until the response headers arrive.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        try {
            // A non-2xx status or an unexpected content type is handled as a failure.
            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS)) {
                String responseCode = Integer.toString(response.code());
                DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + response.code());
                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = responseCode;
                clientEventPayload.message = "Invalid product ids response";
                // Sends an ArticleUpdateError client event with the HTTP status code as a string,
                // keyed by the article id.
                _loggingService.createLogBuilder()
                        .setEntityId(_article.getId())
                        .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(clientEventPayload)
                        .send();
                // The response body text becomes the exception message, and it is read before the
                // finally block closes the body.
                throw new IOException(body.string());
            }
            ArticleDescriptor articleDescriptor = new ArticleDescriptor();
            articleDescriptor.productIds = parseProductIds(body.byteStream());
            // The descriptor has only productIds set, and it is applied to the article under this
            // operation's key.
            _article.updateWith(_key, this, articleDescriptor, false);
        } finally {
            // The body is closed on the success path and on the error path, and a failure to close
            // is ignored.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", _article.getName() != null ? _article.getName() : _article.getId());
    }

    /**
     * Reads the "productIds" array from the JSON root; for example, {"productIds":["a","b"]} gives
     * [a, b]. If the field is absent, path() returns a missing node that iterates over nothing, so
     * the list is empty. A non-text element adds null.
     */
    private List<String> parseProductIds(InputStream in) throws IOException {
        List<String> productIds = new ArrayList<String>();
        JsonNode root = new ObjectMapper().readTree(in);
        for (JsonNode node : root.path("productIds")) {
            productIds.add(node.textValue());
        }
        return productIds;
    }
}
