/*
 * Downloads articles.json from a given host over plain HTTP and parses it into article
 * descriptors. The fetch runs on the injected background executor while the calling thread waits
 * on a latch, so execute behaves as a blocking call. The injected fields must be set before
 * execute runs.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class DownloadAndParseArticlesJsonOperation {

	@Inject
	HttpUtils _httpUtils;

	@Inject
	ArticlesJsonParser _articlesJsonParser;

	@Inject
	BackgroundExecutor _executor;
	
	/**
	 * The worker thread writes this field, and the caller reads it after the latch releases.
	 */
	private ArrayList<ArticleDescriptor> _articleDescriptors;

	/**
	 * Blocks until the download finishes. The result is null if the request fails or returns a
	 * non-success status, unless an earlier call on the same object already set the field, in
	 * which case that earlier list is returned.
	 */
	public ArrayList<ArticleDescriptor> execute(final String server) {

		final CountDownLatch _latch = new CountDownLatch(1);

		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {

					String articlesJsonUrl = "http://" + server + "/articles.json";

					final Request request = _httpUtils.createRequestBuilder().url(articlesJsonUrl).build();
					Response response = _httpUtils.getHttpClient().newCall(request).execute();

					final ResponseBody body = response.body();
					try {
						if (response.isSuccessful()) {
							_articleDescriptors = _articlesJsonParser.parse(body.byteStream());
						}
					} finally {
						// The body is closed whether or not parsing succeeds or throws.
						if (body != null) {
							body.close();
						}
					}

				} catch (final IOException ie) {
					// A failed download leaves the result unset.
				} finally {
					// Counting down in finally releases the caller even if an exception other than
					// IOException escapes.
					_latch.countDown();
				}
			}
		});

		try {
			// If the wait is interrupted, the method returns whatever the field holds at that
			// moment, which may be null.
			_latch.await();
		} catch (InterruptedException e) {}

		return _articleDescriptors;
	}
}
