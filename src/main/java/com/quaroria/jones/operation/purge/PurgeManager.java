/*
 * Tracks the on-disk size of downloaded collections, articles and shared resources, and deletes
 * the least recently accessed unblocked ones when their total passes a threshold or a disk-full
 * failure is reported. Each Purgeable gets a PurgeComparable holding its size, access time and
 * blocker sets; every one sits in _purgeablesOnDisk, and unblocked ones also sit in a priority
 * queue. Size changes and blocker removals call initiatePurgeCheckIfNeeded, which schedules
 * _purgeRunnable on the executor to poll the queue and run purge operations until usage falls to
 * the lower threshold. The manager registers itself as a blocker at construction, so no purge runs
 * until startup recovery and the size scan finish.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.vo.ManifestJsonDescriptor;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurgeManager {

    /**
     * Used when no CachePurgeThreshold setting exists; a purge starts only once usage exceeds the
     * upper threshold.
     */
    private static final long DEFAULT_CACHE_PURGE_THRESHOLD = 786432000L;
    /**
     * Default gap between the upper and lower thresholds; a purge keeps deleting until usage drops
     * to the upper threshold minus this amount.
     */
    private static final long DEFAULT_CACHE_PURGE_AMOUNT = 134217728L;

    /**
     * Every tracked purgeable, blocked or not, mapped to its comparable; read and written under
     * the manager lock.
     */
    private final HashMap<Purgeable, PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable, PurgeComparable>();
    /**
     * Holds the comparables eligible for purging, least recently accessed first per compareTo.
     * Entries are taken out when blocked and re-added when their last blocker goes, because the
     * queue orders an element only when it is inserted.
     */
    private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();
    /**
     * Sum of the recorded sizes of all tracked purgeables, adjusted by size deltas and purged
     * bytes, and reset to zero whenever it would go negative.
     */
    private final AtomicLong _bytesConsumed = new AtomicLong(0);
    /**
     * Set when a run is scheduled and cleared when the run starts, so repeated checks do not queue
     * extra runs while one is pending.
     */
    private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);
    /**
     * Objects that keep any purge run from starting; guarded by its own monitor, separate from the
     * manager lock.
     */
    private final Set<Object> _purgePreventers = new HashSet<Object>();
    /**
     * Makes a purge start regardless of the upper threshold and keeps it deleting past the lower
     * threshold until the queue is empty; cleared at the end of such a run.
     */
    private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);
    private final SettingsService _settingsService;

    private final BackgroundExecutor _executor;
    private final OperationFactory _operationFactory;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    
    // Holds the current purge operation in order to support
    // cancellation of the operation.
    private AbstractPurgeOperation _purgeOperation = null;

    /**
     * External app directories; each comparable measures the subdirectory named by its purgeable's
     * local storage id in both.
     */
    private final File _cacheDir;
    private final File _filesDir;

    /**
     * Both are fixed in the constructor; a purge starts above the upper value and stops at or
     * below the lower value.
     */
    private final long _cachePurgeUpperThreshold;
    private final long _cachePurgeLowerThreshold;

    /**
     * Runs on the executor. It returns at once if any blocker is registered; otherwise it consumes
     * the pending flag and, when usage or a disk-full report warrants it, drains the queue oldest
     * first.
     */
    private final Runnable _purgeRunnable = new Runnable() {
        @Override
        public void run() {
            // Locks on the runnable itself, not the manager, so scheduled runs execute one after
            // another while the manager lock stays free for blocker registration during a long
            // purge.
            synchronized (this) {
                synchronized (_purgePreventers) {
                    if (!_purgePreventers.isEmpty()) {
                        // Clearing the flag lets the next blocker removal, which calls
                        // initiatePurgeCheckIfNeeded, schedule a fresh run.
                        _purgeNeeded.set(false);
                        return;
                    }
                }

                // Consumes the request so that checks made during this run can schedule another
                // one.
                if (_purgeNeeded.getAndSet(false)) {
                    if (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) {
                        DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge started _bytesConsumed=%d "
                                + "_cachePurgeUpperThreshold=%d "
                                + "_cachePurgeLowerThreshold=%d "
                                + "_receivedDiskFullFailure=%b "
                                + "_purgeQueue=%d",
                                _bytesConsumed.get(), _cachePurgeUpperThreshold, _cachePurgeLowerThreshold,
                                _receivedDiskFullFailure.get(), _purgeQueue.size());

                        // Example: with an upper threshold of 1000 and a lower one of 800 bytes, a
                        // run starting at 1100 keeps polling until usage is at most 800 or the
                        // queue empties; after a disk-full report it continues until the queue is
                        // empty.
                        while ((_bytesConsumed.get() > _cachePurgeLowerThreshold || _receivedDiskFullFailure.get()) && !_purgeQueue.isEmpty()) {
                            PurgeComparable purgeable;
                            // Polling under the manager lock keeps it from interleaving with
                            // registerPurgeBlocker removing the same comparable from the queue.
                            synchronized (PurgeManager.this) {
                                purgeable = _purgeQueue.poll();
                            }

                            if (purgeable != null) {
                                try {
                                    AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(purgeable.purgeable);
                                    synchronized (PurgeManager.this) {
                                        _purgeOperation = purgeOperation;
                                    }

                                    // A blocker registered after the poll cannot take the item
                                    // back out of this run, so the blocker state is checked again
                                    // here. Once _purgeOperation is published above,
                                    // registerPurgeBlocker can also cancel it while it runs.
                                    if (purgeable.isPurgeBlocked()) {
                                        // Purge operation is cancelled if the purge
                                        // blocker come after the operation was created
                                        // but before the operation is executed.
                                        _purgeOperation.cancel();
                                    } else {
                                        _purgeOperation.run();

                                        // Only a COMPLETED purge drops the entry from the map, and
                                        // that case then falls through to the default log. A
                                        // failed or cancelled item has left the queue but stays in
                                        // the map, so only unregisterPurgeBlocker re-queues it.
                                        switch (_purgeOperation.getState()) {
                                            case FAILED:
                                                DpsLog.e(DpsLogCategory.FILE_PURGE, _purgeOperation.getThrowable(), "Failure while purging %s", purgeable.purgeable.getId());
                                                break;
                                            case COMPLETED:
                                                synchronized (PurgeManager.this) {
                                                    _purgeablesOnDisk.remove(purgeable.purgeable);
                                                }

                                            default:
                                                DpsLog.d(DpsLogCategory.FILE_PURGE, "Finished purging %s with Operation state %s localStorageId=%s bytesPurged=%d",
                                                        purgeable.purgeable.getId(), _purgeOperation.getState(),
                                                        purgeable.purgeable.getLocalStorageId(),
                                                        _purgeOperation.getBytesPurged());
                                                break;
                                        }

                                        // Bytes reported as purged are subtracted for every
                                        // executed operation, whatever its final state; a negative
                                        // total is reset to zero.
                                        if (_bytesConsumed.addAndGet(-_purgeOperation.getBytesPurged()) < 0) {
                                            DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");
                                            _bytesConsumed.set(0);
                                        }
                                    }
                                } finally {
                                    // Clearing under the lock keeps registerPurgeBlocker from
                                    // cancelling an operation that has already finished.
                                    synchronized (PurgeManager.this) {
                                        _purgeOperation = null;
                                    }
                                }
                            }
                        }

                        DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
                        // Reset only after a run that passed the threshold check, so a disk-full
                        // report that arrives while purging is blocked persists until a later run.
                        _receivedDiskFullFailure.set(false);
                    }
                }
            }
        }
    };

    /**
     * Example: a threshold of 1000 with an amount of 200 gives a lower threshold of 800, while an
     * amount of 1200 gives -200 and throws. The work is then handed to the executor, and the final
     * step of that task removes the self-registered blocker.
     */
    @Inject
    public PurgeManager(final SettingsService settingsService, final BackgroundExecutor executor, final OperationFactory operationFactory, final FileUtils fileUtils, final DatabaseUtils databaseUtils) {
        _settingsService = settingsService;
        _executor = executor;
        _operationFactory = operationFactory;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        _filesDir = MainApplication.getAppContext().getExternalFilesDir(null);

        final Long swThreshold = _settingsService.getLong("CachePurgeThreshold");
        final Long swAmount = _settingsService.getLong("CachePurgeAmount");

        _cachePurgeUpperThreshold = ((swThreshold == null) ? DEFAULT_CACHE_PURGE_THRESHOLD : swThreshold);
        _cachePurgeLowerThreshold = _cachePurgeUpperThreshold - ((swAmount == null) ? DEFAULT_CACHE_PURGE_AMOUNT : swAmount);

        if (_cachePurgeLowerThreshold < 0) {
            throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");
        }

        // Registered before the background task is queued, so size updates during the scan, each
        // of which calls initiatePurgeCheckIfNeeded, cannot start a purge on a partial total.
        addPurgeOperationBlocker(this);

        //create the purge comparables on a background thread
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Items still marked as purge-in-progress are finished first, synchronously on
                // this background thread, before any sizes are counted.
                List<FilteredCollection> purgeInProgressCollections = _databaseUtils.getPurgeInProgressCollections("lastAccessedTime", true);

                if (purgeInProgressCollections != null) {
                    if (purgeInProgressCollections.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d collection with purge in progress. This should not happen.", purgeInProgressCollections.size());
                    }

                    // These purges run directly rather than through _purgeRunnable, so the startup
                    // blocker does not hold them back and _bytesConsumed is not adjusted by them.
                    for (FilteredCollection collection : purgeInProgressCollections) {
                        AbstractPurgeOperation purge = _operationFactory.createPurgeOperation(collection);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for collection %s", collection.getId());
                        purge.run();
                    }
                }

                List<Article> purgeInProgressArticles = _databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true);

                if (purgeInProgressArticles != null) {
                    if (purgeInProgressArticles.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d articles with purge in progress. This should not happen.", purgeInProgressArticles.size());
                    }

                    for (Article article : purgeInProgressArticles) {
                        AbstractPurgeOperation purge = _operationFactory.createPurgeOperation(article);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for article %s", article.getId());
                        purge.run();
                    }
                }

                List<SharedResource> purgeInProgressSharedResources = _databaseUtils.getPurgeInProgressSharedResources("lastAccessedTime", true);

                if (purgeInProgressSharedResources != null) {
                    if (purgeInProgressSharedResources.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d shared resources with purge in progress. This should not happen.", purgeInProgressSharedResources.size());
                    }

                    for (SharedResource sharedResource : purgeInProgressSharedResources) {
                        AbstractPurgeOperation purge = _operationFactory.createPurgeOperation(sharedResource);
                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for shared resource %s", sharedResource.getId());
                        purge.run();
                    }

                }

                // For each item not yet seen, updatePurgeableSize creates its comparable, adds its
                // disk size to the total and queues it.
                List<FilteredCollection> collections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);
                if (collections != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded collections at startup = %d", collections.size());
                    for (FilteredCollection collection : collections) {
                        updatePurgeableSize(collection);
                    }
                }

                List<Article> articles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);
                if (articles != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", articles.size());
                    for (Article article : articles) {
                        updatePurgeableSize(article);
                    }
                }

                List<SharedResource> sharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);
                if (sharedResources != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d", sharedResources.size());
                    for (SharedResource sharedResource : sharedResources) {
                        updatePurgeableSize(sharedResource);
                    }
                }

                //we re-add blockers for all collections, and their items that should be pinned.
                collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);
                DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.", collections.size());
                for (FilteredCollection collection : collections) {
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        registerPurgeBlocker(collection, collection, true);//NOTE: any purge check fired here is a no-op while this init blocker is registered
                        DpsLog.d(DpsLogCategory.PINNING, "Re-registering purge blockers for pinned collection %s", collection.getId());
                        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
                        for (ISignalingPagedChunk chunk : chunks) {
                            List<CollectionElement> elements = chunk.getElementsClone();
                            for (CollectionElement element : elements) {
                                ContentElement contentElement = element.getContentElement();
                                if (contentElement instanceof Article) {
                                    Article article = (Article) contentElement;
                                    registerPurgeBlocker(article, collection, true);//NOTE: any purge check fired here is a no-op while this init blocker is registered
                                }
                            }
                        }
                    }
                }
                // Removing the startup blocker last lets its built-in purge check run against the
                // full startup total.
                removePurgeOperationBlocker(PurgeManager.this);
            }
        });
    }

    /**
     * Blockers are held in a HashSet, so adding the same object twice counts once and a single
     * removal clears it.
     */
    public void addPurgeOperationBlocker( final Object purgePreventer ) {
        synchronized (_purgePreventers) {
            _purgePreventers.add(purgePreventer);
            DpsLog.d(DpsLogCategory.FILE_PURGE, "Added a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d", purgePreventer.getClass().getSimpleName(), _purgePreventers.size());
        }
    }

    /**
     * The immediate re-check means a purge deferred while blocked starts as soon as the last
     * blocker goes, provided usage or a disk-full report still calls for it.
     */
    public void removePurgeOperationBlocker( final Object purgePreventer ) {
        synchronized (_purgePreventers) {
            _purgePreventers.remove(purgePreventer);
            DpsLog.d(DpsLogCategory.FILE_PURGE, "Removed a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d", purgePreventer.getClass().getSimpleName(), _purgePreventers.size());
            initiatePurgeCheckIfNeeded();
        }
    }

    /**
     * The flag makes the next check schedule a purge even when usage is under the upper threshold.
     */
    public synchronized void onDiskFullFailure() {
        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");
        _receivedDiskFullFailure.set(true);
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Schedules _purgeRunnable only when no blocker is registered, usage is above the upper
     * threshold or a disk-full failure was reported, and no run is pending. The getAndSet is
     * evaluated last, so the flag is set only when the other conditions hold.
     */
    private void initiatePurgeCheckIfNeeded() {
        synchronized (_purgePreventers) {
            if(_purgePreventers.isEmpty() && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get())
                    && !_purgeNeeded.getAndSet(true)) {
                _executor.execute(_purgeRunnable);
            }
        }
    }

    /**
     * Takes the comparable out of the queue so the purge loop cannot poll it, records the blocker,
     * and cancels a running purge of the same object. It then mirrors the blocker onto an
     * article's shared resources, and on the first pin blocker recounts the size, which becomes
     * zero while pinned.
     */
    public synchronized void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinBlocker) {
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

        if (comparable == null) {
            // An unseen purgeable is tracked here but not queued, since it is blocked from the
            // start.
            comparable = createPurgeComparable(purgeable);
        } else {
            _purgeQueue.remove(comparable);
        }

        comparable.addPurgeBlocker(blocker, isPinBlocker);

        DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                comparable.getPurgeBlockerByNonPinningCount(),
                comparable.getPurgeBlockerByPinningCount(),
                isPinBlocker,
                purgeable.getClass().getSimpleName(),
                purgeable.getId(),
                blocker.getClass().getSimpleName());

        // The running operation is matched to this purgeable by reference identity.
        if (_purgeOperation != null) {
            if (_purgeOperation.getPurgeable() == purgeable) {
                _purgeOperation.cancel();
            }
        }

        if (purgeable instanceof Article) {
            updateSharedResourcePurgeBlockers((Article) purgeable, comparable, false);
        }

        // Only the first pin blocker triggers a recount. Example: an article recorded at 500 bytes
        // recounts to 0 and lowers the total by 500; further pin blockers leave it at 0.
        if (isPinBlocker && comparable.getPurgeBlockerByPinningCount() == 1) {
            updatePurgeableSize(purgeable);
        }
    }

    /**
     * Logs a warning when the purgeable or this blocker was never registered. Otherwise it removes
     * the blocker, mirrors the change onto shared resources, refreshes the access time when the
     * caller allows it and the last non-pin blocker is gone, and re-queues a fully unblocked item.
     */
    public synchronized void unregisterPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinBlocker, boolean allowUpdateAccessedTime) {
        if (_purgeablesOnDisk.get(purgeable) == null) {
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. No purge blockers previously registered for purgeable %s", blocker, purgeable.getId());
        } else {
            PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
            if (comparable != null && comparable.removePurgeBlocker(blocker, isPinBlocker)) {

                DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                        comparable.getPurgeBlockerByNonPinningCount(),
                        comparable.getPurgeBlockerByPinningCount(),
                        isPinBlocker,
                        purgeable.getClass().getSimpleName(),
                        purgeable.getId(),
                        blocker.getClass().getSimpleName());

                if (purgeable instanceof Article) {
                    updateSharedResourcePurgeBlockers((Article) purgeable, comparable, allowUpdateAccessedTime);
                }

                // The time is set before the queue insertion below, so the item enters the queue
                // ordered by its new access time.
                if (allowUpdateAccessedTime && !isPinBlocker && !comparable.isPurgeBlockedByNonPinning()) {
                    //Update accessedTime
                    comparable.updateLastAccessedTime();
                }

                if (!comparable.isPurgeBlocked()) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "No purge blockers remain. Adding Purgeable back into purge queue %s", purgeable.getId());
                    _purgeQueue.add(comparable);
                    // After a pin is lifted, the size is recounted from disk, which adds it back
                    // to the total and runs the check itself; a non-pin blocker never changed the
                    // size, so only the check runs.
                    if (isPinBlocker) {
                        updatePurgeableSize(purgeable);
                    } else {
                        initiatePurgeCheckIfNeeded();
                    }
                }
            } else {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. This purge blocker was not previously registered for purgeable %s", blocker, purgeable.getId());
            }
        }
    }

    /**
     * Tracks the article if it is unseen, without queueing it, then delegates to the private
     * overload.
     */
    public synchronized void updateSharedResourcePurgeBlockers(Article article, boolean allowUpdateAccessedTime) {
        if (article == null) {
            throw new IllegalArgumentException("Article must not be null");
        }

        PurgeComparable comparable = _purgeablesOnDisk.get(article);
        if (comparable == null) {
            comparable = createPurgeComparable(article);
        }

        updateSharedResourcePurgeBlockers(article, comparable, allowUpdateAccessedTime);
    }

    /**
     * Mirrors the article's blocker state onto each shared resource it uses, with the article
     * itself as the blocker: a pinned article pins them and an unpinned one drops its own pin, and
     * likewise for non-pin blockers. Resources come from the downloaded objects, or else from the
     * manifest; with neither, nothing changes. The synchronized register and unregister calls
     * re-enter the manager lock already held.
     */
    private synchronized void updateSharedResourcePurgeBlockers(Article article, PurgeComparable comparable, boolean allowUpdateAccessedTime) {
        Collection<ArticleSharedResource> articleSharedResources = null;

        if (article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            articleSharedResources = article.getArticleSharedResources();
        } else {
            ManifestJsonDescriptor manifestJson = article.getManifestJson();
            if (manifestJson != null) {
                articleSharedResources = manifestJson.articleSharedResources.values();
            }
        }

        if (articleSharedResources != null) {
            for (ArticleSharedResource articleSharedResource : articleSharedResources) {
                SharedResource sharedResource = articleSharedResource.getSharedResource();
                PurgeComparable sharedResourceComparable = _purgeablesOnDisk.get(sharedResource);
                if (comparable.isPurgeBlockedByPinning()) {
                    // Registering again for an article already present adds no duplicate to the
                    // set, but it still takes the resource out of the queue.
                    registerPurgeBlocker(sharedResource, article, true);
                } else if (sharedResourceComparable != null) {
                    if (sharedResourceComparable.isPurgeBlockedByPinning(article)) {
                        // Access time is never refreshed when a pin is dropped; for non-pin
                        // removal the caller's flag is passed through.
                        unregisterPurgeBlocker(sharedResource, article, true, false);
                    }
                }

                if (comparable.isPurgeBlockedByNonPinning()) {
                    registerPurgeBlocker(sharedResource, article, false);
                } else if (sharedResourceComparable != null) {
                    if (sharedResourceComparable.isPurgeBlockedByNonPinning(article)) {
                        unregisterPurgeBlocker(sharedResource, article, false, allowUpdateAccessedTime);
                    }
                }
            }
        }
    }

    /**
     * Recalculates the on-disk size of the purgeable and updates the total bytes consumed.
     */
    public synchronized void updatePurgeableSize(Purgeable purgeable) {
        // An unseen item is counted and queued at once. A known item only adds the change in its
        // size, for example 300 to 450 bytes adds 150, and is not re-queued.
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

        if (comparable == null) {
            comparable = createPurgeComparable(purgeable);
            _purgeQueue.add(comparable);
        } else {
            long diff = comparable.updateSize();
            if (_bytesConsumed.addAndGet(diff) < 0) {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");
                _bytesConsumed.set(0);
            }
        }

        DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());
        initiatePurgeCheckIfNeeded();

    }

    /**
     * The shared map and queue are accessed under the manager lock.
     */
    public void updateLastAccessedTime(Purgeable purgeable, ModificationKey modificationKey) {
        // The comparable's new time does not reorder an entry already in the queue, because the
        // queue orders elements only on insertion.
        PurgeComparable comparable;
        synchronized (this) {
            comparable = _purgeablesOnDisk.get(purgeable);

            if (comparable == null) {
                comparable = createPurgeComparable(purgeable);
                _purgeQueue.add(comparable);
            }
        }

        comparable.updateLastAccessedTime(modificationKey);
    }

    /**
     * Callers hold the manager lock. The constructor measures the size from disk, and that full
     * size is added to the total here. Queueing is left to the caller.
     */
    private PurgeComparable createPurgeComparable(final Purgeable purgeable) {
        PurgeComparable comparable;
        comparable = new PurgeComparable(purgeable);
        _purgeablesOnDisk.put(purgeable, comparable);
        _bytesConsumed.addAndGet(comparable.getPurgeableSize());
        return comparable;
    }

    /**
     * Per-item record of last access time for ordering, cached size, and separate pin and non-pin
     * blocker sets; any pin blocker makes the recorded size zero.
     */
    private class PurgeComparable implements Comparable<PurgeComparable> {
        public final Purgeable purgeable;
        private AtomicLong _lastAccessedTime;
        private long _sizeInBytes = 0;

        private final Set<Object> _purgeBlockers = new HashSet<Object>();
        private final Set<Object> _purgePinBlockers = new HashSet<Object>();

        /**
         * One instance per item, so overlapping executions collapse: while a database update is
         * running, further executions return without work. Each update writes the time read when
         * it starts.
         */
        private final Runnable _updateTimeOperationRunnable = new Runnable() {
            private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

            @Override
            public void run() {
                // Skip updating accessedTime if an update accessedTime
                // operation is already in progress.
                if (!_isUpdatingAccessedTime.getAndSet(true)) {
                    try {
                        UpdateAccessedTimeOperation operation = _operationFactory.createUpdateAccessedTimeOperation(purgeable, _lastAccessedTime.get());
                        operation.run();
                    } finally {
                        _isUpdatingAccessedTime.set(false);
                    }
                }
            }
        };

        private final File _fileDir;
        private final File _cacheDir;

        /**
         * The size is measured here, so a new comparable already carries its disk usage when
         * createPurgeComparable adds it to the total.
         */
        public PurgeComparable(Purgeable purgeable) {
            this.purgeable = purgeable;
            _lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());

            _fileDir = new File(_filesDir, purgeable.getLocalStorageId());
            _cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());

            updateSize();
        }

        /**
         * Updates the last accessed time on the comparable and enqueues an update operation.
         */
        public void updateLastAccessedTime() {
            // Only the in-memory time changes on the calling thread; the database write runs on
            // the executor.
            _lastAccessedTime.set(System.currentTimeMillis());
            _executor.execute(_updateTimeOperationRunnable);
        }

        /**
         * Updates the database with the current time using the specified modification key.
         */
        public void updateLastAccessedTime(ModificationKey modificationKey) {
            // Unlike the no-argument version, this writes through the purgeable on the calling
            // thread, using the given key.
            long currentTime = System.currentTimeMillis();
            _lastAccessedTime.set(currentTime);
            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", purgeable.getClass().getSimpleName(), currentTime, purgeable.getId());
            purgeable.setLastAccessedTime(modificationKey, currentTime);
        }

        public synchronized boolean isPurgeBlocked() {
            return !(_purgeBlockers.isEmpty() && _purgePinBlockers.isEmpty());
        }

        public synchronized boolean isPurgeBlockedByPinning() {
            return !_purgePinBlockers.isEmpty();
        }

        public synchronized boolean isPurgeBlockedByNonPinning() {
            return !_purgeBlockers.isEmpty();
        }

        public synchronized boolean isPurgeBlockedByPinning(Object blocker) {
            return _purgePinBlockers.contains(blocker);
        }

        public synchronized boolean isPurgeBlockedByNonPinning(Object blocker) {
            return _purgeBlockers.contains(blocker);
        }

        public synchronized int getPurgeBlockerByPinningCount() {
            return _purgePinBlockers.size();
        }

        public synchronized int getPurgeBlockerByNonPinningCount() {
            return _purgeBlockers.size();
        }

        public synchronized void addPurgeBlocker(Object blocker, boolean isPinBlocker) {
            if (isPinBlocker) {
                _purgePinBlockers.add(blocker);
            } else {
                _purgeBlockers.add(blocker);
            }
        }

        /**
         * Returns false when the blocker was not in the chosen set, which unregisterPurgeBlocker
         * reports as a warning.
         */
        public synchronized boolean removePurgeBlocker(Object blocker, boolean isPinBlocker) {
            return isPinBlocker ? _purgePinBlockers.remove(blocker) : _purgeBlockers.remove(blocker);
        }

        /**
         * @return The Difference between the current size and the new size
         */
        public synchronized long updateSize() {
            // Pinned items report zero, which keeps pinned content out of the total. Example: an
            // unpinned item with 200 file bytes and 100 cache bytes, previously 0, returns 300.
            // The constructor discards this delta because createPurgeComparable adds the full size
            // instead.
            long newSize = 0;
            long cacheNewSize = 0;
            long fileNewSize = 0;
            if (_purgePinBlockers.isEmpty()) {
                fileNewSize = _fileUtils.getDirectorySize(_fileDir);
                cacheNewSize = _fileUtils.getDirectorySize(_cacheDir);
            }

            newSize = fileNewSize + cacheNewSize;

            long diff = newSize - _sizeInBytes;
            _sizeInBytes = newSize;
            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updated purgeable sizes. pinned:%b, cache:%d, final:%d, total:%d - %s", !_purgePinBlockers.isEmpty(), cacheNewSize, fileNewSize, _sizeInBytes, purgeable.getId());
            return diff;
        }

        public long getPurgeableSize() {
            return _sizeInBytes;
        }

        @Override
        public int compareTo(PurgeComparable another) {
            // A null argument yields -1.
            if (another == null) return -1;

            // Unblocked items sort before blocked ones, and among unblocked ones older access
            // times come first, so poll returns the least recently accessed unblocked item.
            // Example: times 100 and 200 give -1 for the first.
            boolean thisBlocked = isPurgeBlocked();
            boolean anotherBlocked = another.isPurgeBlocked();

            if(thisBlocked && anotherBlocked){
                //both are blocked, so they are treated as equal
                return 0;

            }else if(thisBlocked){
                return 1;

            }else if(anotherBlocked){
                return -1;

            }else

                return (_lastAccessedTime.get() == another._lastAccessedTime.get()) ? 0 : (_lastAccessedTime.get() < another._lastAccessedTime.get()) ? -1 : 1;
        }

    }
}
