/*
 * Downloads an article's manifest.xml into its root directory and records each stage on the
 * article. Before the download, doWork marks DOWNLOAD_INITIATED and persists it.
 * onOperationSuccess marks MANIFEST_XML. doWork resolves the URL from the manifest href and builds
 * entitlement headers for protected articles into fields that startDownloads later reads, so
 * doWork must run first. Progress is neither computed nor reported, and failures are logged and
 * sent as an ArticleDownloadError client event.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Downloads Manifest.xml for an article.
 */
public class ManifestXmlDownloadOperation extends AbstractArticleDownloadOperation
{
	/**
	 * Injected after construction, so it is only usable from doWork onward.
	 */
	@Inject
	EntitlementService _entitlementService;

	/** Uri for manifest.xml file. */
	private String                _manifestXmlUrl = null;
	/** Headers for the GET request. */
	private List<NameValuePair> _headers        = null;

	public ManifestXmlDownloadOperation(final Article article, final Collection collection,
			final DpsDownloadManager downloadManager, final ThreadUtils threadUtils,
			final SettingsService settingsService) throws IOException {
		super(article, null, downloadManager, threadUtils, null, settingsService);
		_article = article;
		_collection = collection;
	}

	@Override
	public void doWork() throws Throwable
	{
		// Paired with the "Done" line at the end, which is written only if the inherited doWork
		// returns without throwing.
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_article));

		checkForInterruption();

		// A null URL means the article has no usable manifest href, so the operation stops before
		// marking anything on the article.
		_manifestXmlUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
		if (_manifestXmlUrl == null)
		{
			throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
		}

		// A new list on every run prevents duplicate headers. It stays empty when the article is
		// unprotected or no valid entitlement exists.
		_headers = new ArrayList<NameValuePair>();
		if (_article.getAccessState() == AccessState.PROTECTED)
		{
			// The lookup uses the collection's product IDs followed by the article's, with
			// duplicates kept.
			final Entitlement entitlement = _entitlementService
					.getExistingEntitlement(Lists.newArrayList(Iterables.concat(
							_collection.getProductIds(),
							_article.getProductIds())));
			if (entitlement != null && entitlement.isEntitlement())
			{
				_headers.add(new NameValuePair(
						"x-es-signature",
						entitlement.getSignature()));
				_headers.add(new NameValuePair(
						"x-es-signing-key-id",
						entitlement.getSigningKeyId()));
				// The ticket is UTF-8 bytes Base64-encoded without line breaks; for example, "ab"
				// becomes "YWI=".
				_headers.add(new NameValuePair(
						"x-es-ticket",
						Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8),
								Base64.NO_WRAP)));
			}
		}

		// The initiated state is stored before the download begins. A persist failure here
		// propagates out of doWork, unlike in onOperationSuccess, and no download is started.
		_article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
		_article.persist();

		super.doWork();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_article));
	}

	@Override
	protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// Progress information isn't reported for manifest.xml downloads.
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress operationProgress) {
		// Progress information isn't needed for manifest.xml downloads.
	}

	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Beginning manifest xml download for article. name: %s, id: %s, local storage: %s",
				DpsLog.getName(_article),
				_article.getId(),
				_article.getLocalStorageId());

		prepareAndStartDownload(_manifestXmlUrl, _article.getTempRoot(), _article.getRoot(), "manifest.xml" , null, _headers, true);
	}

	@Override
	protected void onOperationSuccess()
	{
		// A persist failure here is caught, logged and reported as ArticleManifestError rather
		// than thrown. The in-memory article stays marked and the success log still runs.
		_article.setDownloaded(_key, this, Article.DownloadPart.MANIFEST_XML);
		try
		{
			_article.persist();
		} catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
			_loggingService.createLogBuilder().setEntityId(_article.getId())
											.setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
											.setMessage("Failed to persist Article changes").send();
		}
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful manifest xml download for article: %s", DpsLog.getName(_article));

	}

	@Override
	protected void onOperationFailure()
	{
		// One message feeds both the warn log and the client event, which is keyed by the article
		// id.
		final String errorMessage = "Failed manifest xml download for article: " + _article.getId();
		DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
		_loggingService.createLogBuilder().setEntityId(_article.getId())
				.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError).setMessage(errorMessage).send();
	}

	/** {@link com.quaroria.jones.model.Article} that is being downloaded. */
	protected final Article _article;

	/** {@link com.quaroria.jones.model.Collection} that contains the article being downloaded. */
	protected final Collection _collection;

}
