/*
 * Downloads an article's manifest.json into the article's root directory, adding entitlement
 * headers when the article is protected. doWork resolves the delivery URL from the article's
 * content href and builds the header list into fields. It then hands control to the inherited
 * doWork. startDownloads reads the URL and headers that doWork stored, so it depends on doWork
 * having run first. Success is logged, and failure is both logged and reported as an
 * ArticleDownloadError client event.
 */
package com.quaroria.jones.operation.article;

import android.util.Base64;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.enums.AccessState;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.utils.NameValuePair;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Downloads manifest.json for an article.
 */
public class ManifestJsonDownloadOperation extends AbstractArticleDownloadOperation
{
	/**
	 * Filled by the Dagger adapter after construction, so it is still null inside the constructor
	 * and only usable from doWork onward.
	 */
	@Inject
	EntitlementService _entitlementService;

	/**
	 * Set in doWork and read in startDownloads. It stays null until doWork runs.
	 */
	private String                _manifestJsonUrl = null;
	private List<NameValuePair> _headers        = null;

	public ManifestJsonDownloadOperation(final Article article, final Collection collection,
	                                   final DpsDownloadManager downloadManager, final ThreadUtils threadUtils,
	                                   final SettingsService settingsService) throws IOException
	{
		super(article, null, downloadManager, threadUtils, null, settingsService, false);
		_article = article;
		_collection = collection;
	}

	@Override
	protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// Progress information isn't reported for manifest.json downloads.
		return null;
	}

	@Override
	public void doWork() throws Throwable
	{
		// Checks for interruption before any URL or header work, so a cancelled operation stops
		// before preparing a request.
		checkForInterruption();
		_manifestJsonUrl = _settingsService.createDeliveryUrl(_article.getContentHref());
		// A null URL means the article has no usable content href, so the operation fails
		// immediately instead of attempting a download.
		if (_manifestJsonUrl == null)
		{
			throw new IllegalStateException("Missing manifest json url. Was an article refresh operation performed?");
		}

		// A fresh list on every run keeps a repeated doWork from accumulating duplicate headers.
		// It stays empty for unprotected articles, or when no valid entitlement exists, and the
		// download then goes ahead without entitlement headers.
		_headers = new ArrayList<NameValuePair>();
		if (_article.getAccessState() == AccessState.PROTECTED)
		{
			// The entitlement is looked up by the collection's product IDs followed by the
			// article's. Duplicates between the two are not removed.
			final Entitlement entitlement = _entitlementService
			  .getExistingEntitlement(Lists
									.newArrayList(Iterables.concat(_collection.getProductIds(),
																	_article.getProductIds())));
			if (entitlement != null && entitlement.isEntitlement())
			{
				// The signature and key id are sent as they are. The access ticket is UTF-8
				// encoded and then Base64 encoded with NO_WRAP, so no line breaks end up in the
				// header value; for example, ticket "ab" becomes "YWI=".
				_headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
				_headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				_headers
				  .add(new NameValuePair("x-es-ticket",
				                         Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8),
				                                               Base64.NO_WRAP)));
			}
		}

		// The inherited doWork carries out the download using the URL and headers stored above.
		super.doWork();
	}

	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
		         "Beginning manifest json download for article:%s", _article.getId());

		// Uses the URL and headers prepared in doWork, with the article's temp root and root as
		// the two directories and "manifest.json" as the file name.
		prepareAndStartDownload(_manifestJsonUrl, _article.getTempRoot(), _article.getRoot(), "manifest.json", null, _headers, true);
	}

	@Override
	protected void onOperationSuccess()
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
		         "Successful manifest json download for article:%s", _article.getId());
	}

	@Override
	protected void onOperationFailure()
	{
		// The same message goes to the local warn log and to the client event, which is keyed by
		// the article id.
		final String errorMessage = "Failed manifest json download for article: " + _article.getId();
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);
		_loggingService.createLogBuilder().setEntityId(_article.getId())
		               .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError).setMessage(errorMessage).send();
	}

	/** {@link com.quaroria.jones.model.Article} that is being downloaded. */
	protected final Article _article;

	/** {@link com.quaroria.jones.model.Collection} that contains the article being downloaded. */
	protected final Collection _collection;

}
