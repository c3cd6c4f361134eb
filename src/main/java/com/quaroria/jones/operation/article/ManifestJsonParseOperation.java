/*
 * Reads an article's manifest.json, from disk unless a descriptor is already cached on the
 * article. For each listed shared resource that has no join yet, it fetches the resource's JSON
 * over HTTP, turns its href into a SharedResource entity, and links that entity to the article
 * through an ArticleSharedResource. The descriptor's articleSharedResources map, keyed by
 * resource, holds these links and also records which resources are done, so a repeat run skips
 * them. Afterwards the purge manager updates the shared-resource purge blockers for the article.
 * Injected fields are filled after construction, so they are only usable from doWork.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.articlemodel.parser.ManifestJsonReader;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.model.vo.ManifestJsonDescriptor;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.model.vo.SharedResourceDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.factories.StreamFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

/**
 * Parses the manifest.json files of an article and populates the ManifestJsonDescriptor field.
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress>
{
	@Inject
	HttpUtils      _httpUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	EntityFactory  _entityFactory;
	@Inject
	PurgeManager   _purgeManager;

	public ManifestJsonParseOperation(final Article article, final FileUtils fileUtils,
	                                final StreamFactory streamFactory, final ManifestJsonReader manifestJsonReader)
	{
		super(false);

		_article = article;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}

	@Override
	public void doWork() throws Throwable
	{
		final String basePath = _article.getRoot().getAbsolutePath();

		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
		         "Beginning manifest json parse for article %s at path %s", _article.getId(), basePath);

		// The file is parsed only when no descriptor is cached, so a second run reuses the
		// in-memory descriptor together with its map of finished links.
		if (_article.getManifestJson() == null)
		{
			// The path is the article root plus "manifest.json", the same directory and file name
			// that ManifestJsonDownloadOperation passes for its download.
			final File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
			final ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(isManifestJson);
			_article.setManifestJson(descriptor);
		}

		final ManifestJsonDescriptor jsonDescriptor = _article.getManifestJson();
		// This list is fetched once before the loop, so the matching below only sees joins the
		// article had at this point.
		final List<ArticleSharedResource> articleSharedResources = _article.getArticleSharedResources();

		for (Resource resource : jsonDescriptor.sharedResources)
		{
			// Resources already present in the map skip the network call entirely.
			if (!jsonDescriptor.articleSharedResources.containsKey(resource))
			{
				final Request request = _httpUtils.createRequestBuilder()
												.url(_settingsService.createDeliveryUrl(resource.href))
												.build();
				// The call runs synchronously on the operation's thread. The body is captured up
				// front so the finally block can close it on every exit path.
				Response response = _httpUtils.getHttpClient().newCall(request).execute();
				final ResponseBody body = response.body();
				try {
					// Any status outside 200–299 raises a DistributionException that carries the
					// request URL and status code, and the finally block still closes the body.
					if (!response.isSuccessful()) {
						throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
														"Invalid response",
														null,
														request.url(),
														response.code());
					}
					final SharedResourceDescriptor sharedResourceDescriptor =
							parseGetSharedResourceResponse(response.body().byteStream());
					// The publication id is set on the descriptor before the get-or-create lookup,
					// so that lookup sees it.
					sharedResourceDescriptor.publicationId = _article.getPublication().getEntityId();
					final SharedResource sharedResource =
						_entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);

					// The shared resource is persisted before any join that points to it is
					// created.
					sharedResource.persist();

					// Get a lock as we are talking to the database now.
					synchronized(ArticleSharedResource.DATABASE_LOCK) {
						// Matching uses reference identity, so an existing join counts only when
						// it holds the very instance the factory returned. If several joins match,
						// the last one stays in the map.
						for (ArticleSharedResource articleSharedResource : articleSharedResources) {
							if(articleSharedResource.getSharedResource() == sharedResource) {
								jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
							}
						}

						// The lookup and the creation of a missing join both happen inside the
						// same lock as the search above.
						if (!jsonDescriptor.articleSharedResources.containsKey(resource)) {
							final ArticleSharedResource articleSharedResource =
								_entityFactory.createArticleSharedResource(_article, resource, sharedResource);
							articleSharedResource.persist();
							jsonDescriptor.articleSharedResources.put(resource,articleSharedResource);
						}
					}
				} finally {
					// Errors on close are ignored so they cannot replace the exception in flight
					// or turn a normal completion into a failure.
					if (body != null) {
						try {
							body.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		}

		// Runs only after every listed resource has been handled, and is not reached if any fetch
		// throws.
		_purgeManager.updateSharedResourcePurgeBlockers(_article, false);

		DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
		         "Completed manifest json parse for article %s at path %s", _article.getId(), basePath);
	}

	@Override
	public String getThreadDescription()
	{
		return _article.getId();
	}

	/**
	 * Only the top-level "href" field is read. path() returns a missing node instead of null, and
	 * its textValue() is null, so an absent or non-text href gives selfHref null. For example,
	 * {"href":"/r/1","x":2} gives "/r/1".
	 */
	private SharedResourceDescriptor parseGetSharedResourceResponse(final InputStream responseStream) throws IOException {
		// Use Jackson to read the shared resource's href from the json
		final ObjectMapper objectMapper = new ObjectMapper();
		final JsonNode node = objectMapper.readTree(responseStream).path("href");

		final SharedResourceDescriptor sharedResourceDescriptor = new SharedResourceDescriptor();
		sharedResourceDescriptor.selfHref = node.textValue();

		return sharedResourceDescriptor;
	}

	/** The article to operate on. */
	private final Article      _article;


	private final FileUtils     _fileUtils;
	private final StreamFactory   _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;
}
