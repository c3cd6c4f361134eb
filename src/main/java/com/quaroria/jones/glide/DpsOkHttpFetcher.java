/*
 * Runs one OkHttp request per Glide load: loadData builds a request from the URL and its headers,
 * executes it on the calling thread and returns the body as a stream carrying its declared length.
 * cleanup closes that stream and body, including after a failed load, while cancel may arrive from
 * another thread and stops the call in flight.
 */
package com.quaroria.jones.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.quaroria.jones.MainApplication;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

/**
 * Fetches an image URL for Glide with the app's OkHttp client.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

    /**
     * Injected from the application graph in the constructor, before any load.
     */
    @Inject OkHttpClient _httpClient;

    private final GlideUrl _url;
    /**
     * Volatile because cancel reads it on another thread than the one loadData writes it on.
     */
    private volatile Call _call;
    private ResponseBody _responseBody;
    private InputStream _stream;

    public DpsOkHttpFetcher(final GlideUrl url) {
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * @throws IOException when the request fails or is answered with an error status
     */
    @Override
    public InputStream loadData(final Priority priority) throws Exception {
        final Request.Builder requestBuilder = new Request.Builder().url(_url.toStringUrl());
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }

        _call = _httpClient.newCall(requestBuilder.build());
        final Response response = _call.execute();
        // Kept before the status check so cleanup also closes the body of an error response.
        _responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request for " + _url.toStringUrl() + " failed with code " + response.code());
        }

        // The wrapper is kept in a field so cleanup can close it.
        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
        return _stream;
    }

    @Override
    public void cleanup() {
        try {
            if (_stream != null) {
                _stream.close();
            }
            if (_responseBody != null) {
                _responseBody.close();
            }
        } catch (IOException ignore) {
        }
        _stream = null;
        _responseBody = null;
    }

    @Override
    public String getId() {
        // Glide builds its cache key from this id, so URLs with the same cache key share cached
        // data.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        final Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
