/*
 * Pins a collection's articles by asking a CollectionDownloadManager for one download operation
 * per article, then blocking until each of those operations is done. doWork first fills a map of
 * pending operations while a download blocker covers the chunks. It then sizes a CountDownLatch
 * and a progress object to that map, and attaches a removal handler to each operation. The handler
 * shares the map, latch, progress and abort flag with doWork: it counts the latch down once per
 * finished operation and turns a failed download into this operation's own FAILED state. Cancel
 * purges the download manager, while pause and resume add and remove this operation as a download
 * blocker.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.collectionview.controller.CollectionScrollPositionManager;
import com.quaroria.jones.collectionview.pinning.PinUtils;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.article.CollectionDownloadManager;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PinCollectionArticlesOperation extends Operation<OperationProgress>
{
	@Inject
	PinUtils              _pinUtils;
	@Inject
	ExceptionUtils        _exceptionUtils;
	@Inject
	PurgeManager          _purgeManager;

	/**
	 * Maps each requested download operation to its article. The handler removes entries while
	 * doWork may still be iterating the keys, which a ConcurrentHashMap tolerates. Each entry is
	 * removed once, so each operation counts the latch down at most once.
	 */
	private final Map<Operation, Article>        _pendingDownloadOperations = new ConcurrentHashMap<>();
	private           CollectionDownloadManager  _downloadManager;
	/**
	 * Stays null until every download has been requested. Handlers are attached only after it is
	 * set, because a countDown on null would throw.
	 */
	private volatile  CountDownLatch             _latch = null;
	private           PinOperationProgress       _pinProgress = null;
	/**
	 * Also serves as the lock for the failure branch, so the purge runs at most once and the
	 * FAILED check and set cannot interleave between handlers.
	 */
	private           AtomicBoolean              _aborted = new AtomicBoolean(false);

	private final FilteredCollection _collection;
	private final String _collectionId;

	private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(final Operation<OperationProgress> op)
		{
			final OperationState state = op.getState();

			switch (state)
			{
				case FAILED:
					Throwable t = op.getThrowable();

					if (t instanceof IOException)
					{
						// IO failures are first converted, so that a network error can be
						// recognised as a DistributionException below.
						t = _exceptionUtils.convertIOException((IOException)t);
					}

					synchronized (_aborted)
					{
						// Only a recoverable DistributionException tears down the remaining
						// downloads, and only the first one does, through getAndSet. Any failure,
						// recoverable or not, still fails this operation, and the first throwable
						// recorded is kept.
						if ((t instanceof DistributionException) && _pinUtils.isRecoverableException((DistributionException)t))
						{
							if (!_aborted.getAndSet(true))
							{
								_downloadManager.purgeAndDestroy();
							}
						}

						if (getState() != OperationState.FAILED)
						{
							setState(OperationState.FAILED, t);
						}
					}
					// fall through to log the status change

				case COMPLETED:
				case CANCELLED:
				case ACTIVE:
				case PAUSED:
					final Article article = _pendingDownloadOperations.get(op);
					if (article != null)
					{
						DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s", state,
								article.getId());
					}
					break;

				default:
					break;
			}

			// The map removal gates the countDown. The direct call from doWork and a later signal
			// for the same done operation therefore release the latch only once.
			if (op.isDone() && _pendingDownloadOperations.remove(op) != null)
			{
				_latch.countDown();

				if (op.getState() == OperationState.COMPLETED)
				{
					// Progress counts released latch slots. For example, with 5 pending and 2
					// still on the latch it becomes 5 - 2 = 3. Failed or cancelled operations
					// release the latch but do not trigger this update.
					_pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
					updateProgress(_pinProgress);
				}
			}
		}
	};
	
	public PinCollectionArticlesOperation(final CollectionElement collectionElement, final FilteredCollection collection,
										  final SignalFactory signalFactory)
	{
		super(false);

		_isCancelable = true;
		_isPausable = true;
		_collection = collection;
		_collectionId = _collection.getId();

		final CollectionScrollPositionManager scrollPositionManager = new CollectionScrollPositionManager(collectionElement,
				collection, CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false);

		// This manager is owned by the operation; cancel and a recoverable failure purge and
		// destroy it.
		_downloadManager = new CollectionDownloadManager(collectionElement, false, scrollPositionManager, signalFactory);
	}

	@Override
	protected void doWork() throws Throwable 
	{
		final List<ISignalingPagedChunk> dataChunks = _collection.getChunks().getChunks();

		// The blocker on the chunks is held while downloads are requested and handlers attached.
		// It is removed just before the wait.
		_downloadManager.addDownloadBlocker(dataChunks, false);

		// Walk through every CollectionElement within the collection and request download of articles
		for (final ISignalingPagedChunk chunk : dataChunks)
		{
			final List<CollectionElement> elements = chunk.getElementsClone();
			// Counts only viewable elements, starting at -1 so that the first viewable one gets
			// index 0. A non-viewable article reuses the previous index, or -1 if none came before
			// it.
			int articleIndex = -1;
			
			for (final CollectionElement element : elements)
			{
				checkForInterruption();

				if (element.isViewable())
				{
					articleIndex++;
				}

				final ContentElement contentElement = element.getContentElement();
				// Only articles are pinned.
				if (contentElement instanceof Article)
				{
					final Article article = (Article)contentElement;
					// The article is protected from purging before its download is requested.
					_purgeManager.registerPurgeBlocker(article, _collection, true);

					final Operation operation = _downloadManager.requestArticleDownload(_collection, element, article,
							articleIndex, true);
					_pendingDownloadOperations.put(operation, article);
				}
			}
		}

		checkForInterruption();

		// Sized after the loop to the number of distinct operations. With no articles the count is
		// 0 and await returns at once.
		_latch = new CountDownLatch(_pendingDownloadOperations.size());
		_pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
		updateProgress(_pinProgress);

		for (final Operation operation : _pendingDownloadOperations.keySet())
		{
			operation.getRemovedSignal().add(_downloadOperationRemovedHandler);
			// The direct call covers operations that finished before the handler was added.
			// Without it they would never count down, and await would block for good.
			_downloadOperationRemovedHandler.onDispatch(operation);
		}

		_downloadManager.removeDownloadBlocker(dataChunks);
		
		_latch.await();
	}

	@Override
	public boolean cancel()
	{
		boolean valueToReturn = false;

		if (super.cancel())
		{
			valueToReturn = true;

			// Purging happens only when the base cancel succeeded, and stops the downloads this
			// operation requested.
			_downloadManager.purgeAndDestroy();
		}

		return valueToReturn;
	}

	@Override
	public boolean pause()
	{
		boolean valueToReturn = false;

		if (super.pause())
		{
			valueToReturn = true;

			// This operation becomes a download blocker while paused; resume removes it again.
			_downloadManager.addDownloadBlocker(this, false);
		}

		return valueToReturn;
	}

	@Override
	public boolean resume()
	{
		boolean valueToReturn = false;

		if (super.resume())
		{
			valueToReturn = true;

			_downloadManager.removeDownloadBlocker(this);
		}

		return valueToReturn;
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
