/*
 * Fills a collection's root with the images its browse page needs: the optional background image
 * and one thumbnail per shown element. Files already in the Glide disk cache are reused rather
 * than downloaded. doWork marks the collection as download-initiated, copies cached images
 * straight into place and queues a DownloadRequest for each miss, then calls the base class
 * doWork. startDownloads, an override of the base class, issues the queued requests. On success
 * the collection is marked as having its browse page downloaded; on failure only a warning is
 * logged.
 */
package com.quaroria.jones.operation.pinning;

import android.util.SparseArray;

import com.bumptech.glide.signature.EmptySignature;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.glide.DpsDiskLruCacheWrapper;
import com.quaroria.jones.glide.DpsGlideUrl;
import com.quaroria.jones.glide.DpsOriginalKey;
import com.quaroria.jones.glide.DpsSafeKeyGenerator;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.CardMatrix;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.DistilledCardTemplate;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.LayoutCardTemplate;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation
{
	/**
	 * Static, so parent directory creation is serialized across all instances, not just within
	 * one.
	 */
	private static final Object 				DIRECTORY_LOCK_FINAL 	= new Object();
	
	@Inject
	DpsSafeKeyGenerator					_safeKeyGenerator;
	@Inject
	PurgeManager 							_purgeManager;
	private final FilteredCollection 		_collection;
	private final String 					_collectionId;
	private final DeviceUtils				_deviceUtils;
	
	// List of downloads to initiate during execution.  These should only be modified serially.
	private final ArrayList<DownloadRequest> _downloadRequests = new ArrayList<>();

	/**
	 * Holds the arguments for one prepareAndStartDownload call. It is filled in doWork and read in
	 * startDownloads, and fileName is the Glide safe key, used as a path relative to destRoot.
	 */
	private class DownloadRequest
	{
		public String	url;
		public File 	tempRoot;
		public File		destRoot;
		public String 	fileName;
	}
	
	// Construct a download operation for the specified collection.
	public PinCollectionBrowsePageOperation(final FilteredCollection collection, final DownloadTaskProgressListener progressListener, final DpsDownloadManager downloadManager,
			final BackgroundExecutor backgroundExecutor, final ThreadUtils threadUtils, final SettingsService settingsService, final DeviceUtils deviceUtils) throws IOException
	{
		// Downloads go through the collection's temp root into its root, the same root that cache
		// copies in getImageFromGlide write to.
		super(true, collection.getTempRoot(), collection.getRoot(), progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);

		_collection = collection;
		_collectionId = collection.getId();
		_deviceUtils = deviceUtils;
	}


	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	protected Purgeable getPurgeable()
	{
		return _collection;
	}

	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s", _collectionId);
		for (final DownloadRequest request : _downloadRequests)
		{
			DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: initiate download %s", request.url);
			// Requests run in the order they were queued: the background image first, then
			// thumbnails in chunk and element order.
			prepareAndStartDownload(request.url, request.tempRoot, request.destRoot, request.fileName, null, null, true);
		}
	}


	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	protected boolean shouldDownload(String source)
	{
		// Every source is accepted, because doWork already dropped images that could be copied
		// from the Glide cache.
		return true;
	}


	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);

		// The collection is registered as a purge blocker for itself before any file is written.
		_purgeManager.registerPurgeBlocker(_collection, _collection, true);

		// DOWNLOAD_INITIATED is stored before any work starts. A persist failure here propagates
		// out of doWork.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
		_collection.persist();

		final Layout layout = _collection.getLayout();
		// First, download the background image for the collection if it uses one
		if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null)
		{
			// Runs only when the layout uses a background image and an href exists; otherwise no
			// background request is queued.
			final String url = _settingsService.createDeliveryUrl(_collection.getId(), _collection.getBackgroundHref());

			final DpsGlideUrl glideUrl = new DpsGlideUrl(_collection, url, null);
			// The safe key of this cache key doubles as the file name. A copy from the Glide cache
			// and a fresh download therefore land at the same relative path.
			final DpsOriginalKey originalKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
			final String imagePath = _safeKeyGenerator.getSafeKey(originalKey);
			if (!getImageFromGlide(originalKey, imagePath))
			{
				final DownloadRequest downloadRequest = new DownloadRequest();

				downloadRequest.url 		= url;
				downloadRequest.tempRoot	= _collection.getTempRoot();
				downloadRequest.destRoot	= _collection.getRoot();
				downloadRequest.fileName 	= imagePath;

				_downloadRequests.add(downloadRequest);
			}
		}

		// Also get a distilled card template for any card templates with which we can display these articles.
		final SparseArray<DistilledCardTemplate> distilledTemplatesByIndex = new SparseArray<>();
		// Distilled templates are looked up once per card template index for the current
		// orientation. A template without one maps to null, and its elements fall back to the
		// default thumbnail href.
		final CardMatrix matrix = _collection.getMatrix();
		for (final LayoutCardTemplate cardTemplate : _collection.getLayout().getCardTemplates())
		{
			final CardTemplate ct = cardTemplate.getCardTemplate();

			if (ct.hasDistilled(matrix, _deviceUtils.getCurrentOrientation()))
			{
				distilledTemplatesByIndex.put(ct.getIndex(), ct.getDistilled(matrix, _deviceUtils.getCurrentOrientation()));
			}
			else
			{
				distilledTemplatesByIndex.put(ct.getIndex(), null);
			}
		}

		final List<ISignalingPagedChunk> dataChunks = _collection.getChunks().getChunks();

		// Walk through every CollectionElement within the collection and request download of its thumbnail
		for (final ISignalingPagedChunk chunk : dataChunks)
		{
			final List<CollectionElement> elements = chunk.getElementsClone();

			for (final CollectionElement element : elements)
			{
				// Checked once per element, so a cancel or pause stops queueing before the
				// downloads are started.
				checkForInterruption();

				final ContentElement contentElement = element.getContentElement();

				// Check if we're adding an article and we hide this article from the browse page
				if ((contentElement instanceof Article) && ((Article)contentElement).hideFromBrowsePage())
				{
					// Only articles can be skipped; every other content element still gets a
					// thumbnail.
					continue;
				}

				// Get the thumbnail for the card template for this element
				final DistilledCardTemplate cardTemplate = distilledTemplatesByIndex.get(element.getCardTemplate().getIndex());
				final String url;

				// A distilled template asks for a thumbnail matching its image width and height,
				// together with the device's image size percent.
				if (cardTemplate != null)
				{
					// since the card template is distilled, get the right sized thumbnail
					url = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref()
							.getHrefForSize(cardTemplate.image.width, cardTemplate.image.height, _deviceUtils.getImageSizePercent()));
				}
				else
				{
					url = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref()
							.getDefaultHref());
				}

				final DpsGlideUrl glideUrl = new DpsGlideUrl(contentElement, url, null);
				final DpsOriginalKey originalKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
				final String imagePath = _safeKeyGenerator.getSafeKey(originalKey);
				// Only cache misses are queued; a successful copy needs no download.
				if (!getImageFromGlide(originalKey, imagePath))
				{
					final DownloadRequest downloadRequest = new DownloadRequest();

					downloadRequest.url 		= url;
					downloadRequest.tempRoot	= _collection.getTempRoot();
					downloadRequest.destRoot	= _collection.getRoot();
					downloadRequest.fileName 	= imagePath;

					_downloadRequests.add(downloadRequest);
				}
			}
		}

		// Runs only after every request is queued, since startDownloads iterates _downloadRequests
		// and the list is meant to change only serially.
		super.doWork();
	}


	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s", _collectionId);
		return super.cancel();
	}

	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);
		return super.pause();
	}

	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);
		return super.resume();
	}

	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	protected void onOperationSuccess()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s", _collectionId);

		// A persist failure is only logged. The BROWSE_PAGE mark is then set in memory but may not
		// be stored.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);

		try
		{
			_collection.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
		}
	}

	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	protected void onOperationFailure()
	{
		// Nothing is changed on failure, so the collection keeps the DOWNLOAD_INITIATED state
		// stored by doWork.
		DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);
	}

	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// No progress object is built from the pending downloads.
		return	null;
	}

	/*---------------------------------------------------------------------------------------------------------*/
	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}

	/*---------------------------------------------------------------------------------------------------------*/
	/**
	 * Copy an image out of the Glide cache if it already exists there
	 * @param cacheKey	The Glide cache key of the image
	 * @param filePath	The place to store the cached image, relative to the collection root
	 * @return	true if the image was copied, false if it needs to be downloaded
	 */
	private boolean getImageFromGlide(final DpsOriginalKey cacheKey, final String filePath)
	{
		// Stays false when the cache wrapper is absent, the key is not cached, or any step throws.
		// A failed copy therefore falls back to a queued download.
		boolean status = false;
		try
		{
			File fromFile = null;
			
			if (null != DpsDiskLruCacheWrapper.get())
			{
				fromFile = DpsDiskLruCacheWrapper.get().get(cacheKey);
			}			
			if (null != fromFile)
			{
				// get the final destination file
				final File toFile = new File(_collection.getRoot(), filePath);
				// Only directory creation is done under the static lock; the copy itself runs
				// outside it.
				synchronized (DIRECTORY_LOCK_FINAL)
				{
					toFile.getParentFile().mkdirs();
				}
				
				// Guava's copy writes the cached file's bytes to the destination, replacing any
				// existing file there.
				Files.copy(fromFile, toFile);
				
				status = true;
				DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: retrieved from Glide %s",cacheKey);
				
			}				
		}
		catch (Exception ex)
		{
			// nothing to do
		}
				
		return status;
	}
}
