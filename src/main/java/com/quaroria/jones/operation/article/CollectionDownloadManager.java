/*
 * Keeps a collection's article downloads in a queue ordered by how far each article's viewable
 * index is from the scroll focus, and hands them out through poll to a TaskScheduler built over
 * this queue. requestArticleDownload creates one operation per collection element, registers a
 * state handler and schedules its task; the scheduler calls add to queue it and poll to take the
 * nearest one. Focus changes post a delayed reprioritization that can pause running operations,
 * and a paused operation reschedules a clone of its task. Blockers pause the scheduler and stop
 * scroll tracking until the last blocker is removed.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.controller.CollectionScrollPositionManager;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.article.ArticleDownloadFutureTask.DownloadTaskType;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.Signal.Handler;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.TaskQueue;
import com.quaroria.jones.utils.concurrent.TaskScheduler;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Queues the article downloads of a collection and runs them one at a time, the ones nearest to the current
 * scroll focus first. Downloads can be held back with download blockers.
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager
        implements TaskQueue<ArticleDownloadFutureTask> {
    /**
     * Injected by the graph call in the constructor, which must run before the scheduler is built
     * from it.
     */
    @Inject BackgroundExecutor _executor;
    @Inject OperationFactory _operationFactory;
    @Inject ThreadUtils _threadUtils;
    /**
     * One task per collection element from registration until its operation completes, fails or is
     * cancelled; used to return the existing operation for repeat requests and to drive the
     * pending-downloads flag.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks =
            new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    /**
     * Tasks marked by cancelDownloadRequest; they are only cancelled when the reprioritization
     * runnable next runs.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel =
            new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    /**
     * Queued tasks keyed by viewable index; poll removes the entry it returns, so a running task
     * is not here. A second task with the same index replaces the first.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<>();
    /**
     * Volatile because the scroll handler writes it while poll and the priority checks read it
     * under other locks or threads.
     */
    private volatile CollectionScrollPosition _scrollPosition = null;
    /**
     * Set semantics: a context added twice is held once and one removal frees it.
     */
    private final Set<Object> _downloadBlockers = new HashSet<>();
    private final Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
                    // Any other property change is ignored; the cached position is updated on
                    // every scroll change but reprioritization is posted only when the focus index
                    // differs, e.g. focus 4 to 4 with a new offset posts nothing.
                    if ("scrollPosition".equals(data.getPropertyName())) {
                        CollectionScrollPosition oldPosition = (CollectionScrollPosition) data.getOldValue();
                        _scrollPosition = (CollectionScrollPosition) data.getNewValue();
                        if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                            // Posted with a delay argument of 400, so running work is only
                            // disturbed after the focus has dwelt somewhere.
                            _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
                        }
                    }
                }
            };
    private final Runnable _reprioritizeRunnable = new Runnable() {
        @Override
        public void run() {
            // With pausing disallowed this runnable does nothing, so marked cancellations are also
            // never carried out.
            if (_allowImmediateReprioritization) {
                // The scheduler stays paused while tasks are cancelled and running ones swapped
                // out, so it cannot poll a task that is about to be removed.
                _downloadScheduler.pause();
                synchronized (CollectionDownloadManager.this) {
                    for (ArticleDownloadFutureTask task : _operationTasksToCancel.values()) {
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article operation list task after dwell %s",
                                task.request.article);
                        task.request.operation.cancel();
                        _operationTree.remove(task.request.viewableIndex);
                    }
                    _operationTasksToCancel.clear();
                }
                Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
                Entry<Integer, ArticleDownloadFutureTask> highestPriorityEntry = getHighestPriorityEntry();
                ArticleDownloadFutureTask highestPriorityTask = highestPriorityEntry == null ? null : highestPriorityEntry.getValue();
                // Swapping only makes sense when something is both queued and running; with an
                // empty queue or an idle scheduler the resume below is enough.
                if (highestPriorityTask != null && !runningTasks.isEmpty()) {
                    if (isTaskHigherPriority(highestPriorityTask, runningTasks)) {
                        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                                "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
                        // Pausing the operations makes their state handlers cancel each future
                        // task and reschedule a clone, which returns it to the tree for poll to
                        // weigh against the nearer task.
                        _downloadScheduler.clearRunningTasks();
                        for (ArticleDownloadFutureTask task : runningTasks) {
                            task.request.operation.pause();
                        }
                    } else {
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                                "Not reprioritizing download operations. Highest priority task did not change.");
                    }
                } else {
                    DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                            "Not reprioritizing download operations. Nothing to reprioritize.");
                }
                // Resumes only if no blocker was added meanwhile, because addDownloadBlocker
                // relies on the scheduler staying paused.
                if (_downloadBlockers.isEmpty()) {
                    _downloadScheduler.resume();
                }
            }
        }
    };
    private final CollectionElement _collectionElement;
    private final boolean _allowImmediateReprioritization;
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;
    private final CollectionScrollPositionManager _scrollPositionManager;

    public CollectionDownloadManager(CollectionElement collectionElement,
                                     boolean allowOperationPause, CollectionScrollPositionManager scrollPositionManager, SignalFactory signalFactory) {
        super(signalFactory);
        // Must run first: _executor, _operationFactory and _threadUtils are null until injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionElement = collectionElement;
        _allowImmediateReprioritization = allowOperationPause;
        // Seeded here so poll has a focus index before the first scroll change is dispatched.
        _scrollPosition = scrollPositionManager.getScrollPosition();
        // The scheduler gets this object as its TaskQueue, so its add and poll calls land in
        // _operationTree.
        _downloadScheduler = new TaskScheduler<>(_executor, this, 1);
        _scrollPositionManager = scrollPositionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }

    /**
     * Adds a download blocker with the given context which will tell the CollectionDownloadManager it shouldn't download anything new.
     *
     * @param context                The context (ex. this) that is blocking downloads.
     * @param killCurrentlyRunningOps If true, this method will effectively kill currently running downloads.
     */
    public void addDownloadBlocker(Object context, boolean killCurrentlyRunningOps) {
        synchronized (_downloadBlockers) {
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                _downloadScheduler.pause();
            }
            _downloadBlockers.add(context);
        }
        if (killCurrentlyRunningOps) {
            Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
            _downloadScheduler.clearRunningTasks();
            for (ArticleDownloadFutureTask task : runningTasks) {
                task.request.operation.cancel();
            }
        }
    }

    /**
     * Removes the download blocker with the given context which will allow the CollectionDownloadManager to maybe start downloading again.
     *
     * @param context The download blocker that needs to be removed.
     */
    public void removeDownloadBlocker(Object context) {
        synchronized (_downloadBlockers) {
            _downloadBlockers.remove(context);
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                _downloadScheduler.resume();
            }
        }
    }

    @Override
    Entity getEntity() {
        return _collectionElement.getContentElement();
    }

    /**
     * The flag follows registered downloads, running or queued, not just the entries left in the
     * tree.
     */
    private synchronized void updateHasPendingDownloads() {
        setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
    }

    @Override
    public synchronized boolean add(ArticleDownloadFutureTask task) {
        ArticleDownloadRequest request = task.request;
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Adding download for article:%s", request.article.getId());
        _operationTree.put(request.viewableIndex, task);
        return true;
    }

    @Override
    public synchronized boolean remove(Object task) {
        return _operationTree.values().remove(task);
    }

    @Override
    public void clear() {
        purgeAndDestroy();
        if (_downloadBlockers.isEmpty()) {
            _downloadScheduler.resume();
        }
    }

    /**
     * Rebuilds the tree from the scroll manager's current position, not the cached one. Entries
     * are visited in ascending old index; if two articles map to the same new index the later one
     * replaces the earlier in the tree.
     */
    public synchronized void updateDownloadPriority() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Re-indexing download priorities");
        _downloadScheduler.pause();
        TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = (TreeMap) _operationTree.clone();
        _operationTree.clear();
        CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
        for (Map.Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet()) {
            ArticleDownloadFutureTask value = entry.getValue();
            String articleName = value.request.article.getName();
            // Might want to perform a check to ensure that viewableIndex and the old key are not the same value.
            int viewableIndex = scrollPosition.getViewablePosition(articleName);
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Updating download viewable index from %d to %d for article %s",
                    value.request.viewableIndex, viewableIndex, articleName);
            value.request.viewableIndex = viewableIndex;
            _operationTree.put(viewableIndex, value);
        }
        if (_downloadBlockers.isEmpty()) {
            _downloadScheduler.resume();
        }
    }

    /**
     * Blocks with this manager as context and kills running work first so nothing is polled while
     * the queues are emptied. Cancelling each pending operation lets its handler remove it from
     * the pending map; the map is concurrent, so removal during this loop is allowed.
     */
    public void purgeAndDestroy() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Purging article download queue.");
        addDownloadBlocker(this, true);
        synchronized (this) {
            _operationTree.clear();
            _operationTasksToCancel.clear();
            for (ArticleDownloadFutureTask task : _pendingArticleTasks.values()) {
                task.request.operation.cancel();
            }
        }
    }

    @Override
    public synchronized ArticleDownloadFutureTask poll() {
        Entry<Integer, ArticleDownloadFutureTask> entry = getHighestPriorityEntry();
        ArticleDownloadFutureTask task;
        if (entry == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Start entry was null. No items remaining to download.");
            task = null;
        } else {
            task = entry.getValue();
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Next task article:%s, type:%s, index:%d",
                    task.request.article.getId(), task.request.type, entry.getKey());
            _operationTree.remove(entry.getKey());
        }
        return task;
    }

    /**
     * True when the queued task beats at least one running task: it is closer to the focus, or
     * equally close with a lower type ordinal. With focus 10, a queued task at 11 beats a running
     * one at 14.
     */
    private boolean isTaskHigherPriority(ArticleDownloadFutureTask task, Set<ArticleDownloadFutureTask> tasks) {
        int taskDistance = getTaskDistance(task);
        for (ArticleDownloadFutureTask other : tasks) {
            int otherDistance = getTaskDistance(other);
            if (taskDistance < otherDistance
                    || taskDistance == otherDistance && task.request.type.ordinal() < other.request.type.ordinal()) {
                return true;
            }
        }
        return false;
    }

    private int getTaskDistance(ArticleDownloadFutureTask task) {
        // Uses the cached scroll position, so it reflects the last dispatched focus.
        int articleDistance = Math.abs(_scrollPosition.getFocusIndex() - task.request.viewableIndex);
        return articleDistance;
    }

    /**
     * Starts from the nearest entry and compares it with the entry just below it. Each side is
     * examined once, because an ARTICLE entry ends its search and any other type throws. Ties go
     * to the lower type ordinal, then to the start side. With focus 5 and keys 4 and 6, the start
     * is 6, left is 4, both at distance 1, and 6 is returned.
     */
    private synchronized Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
        int articleFocusIndex = _scrollPosition.getFocusIndex();
        Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, articleFocusIndex);
        if (startEntry == null) {
            return null;
        }
        int startIndex = startEntry.getKey();
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex, startIndex);
        int distanceRight;
        Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
        int articleDistance;
        int distanceLeft;

        // Lower than the start entry, which may itself lie below the focus; with focus 5 and keys
        // 3 and 8 the start is 3, left is null and 3 is returned.
        Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);

        distanceRight = Integer.MAX_VALUE;
        distanceLeft = Integer.MAX_VALUE;
        Entry<Integer, ArticleDownloadFutureTask> nearestRight = null;
        Entry<Integer, ArticleDownloadFutureTask> nearestLeft = null;

        boolean doneSearchingRight = right == null;
        boolean doneSearchingLeft = left == null;

        while (!doneSearchingRight || !doneSearchingLeft) {
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                    "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s",
                    doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);

            if (!doneSearchingRight) {
                DownloadTaskType taskType = right.getValue().request.type;
                switch (taskType) {
                    case ARTICLE:
                        articleDistance = Math.abs(right.getKey() - articleFocusIndex);
                        if (articleDistance <= distanceRight) {
                            distanceRight = articleDistance;
                            nearestRight = right;
                        }
                        doneSearchingRight = true;

                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Right type was an article download. articleDistance:%d",
                                articleDistance);
                        break;
                    default:
                        throw new IllegalStateException("Unhandled task type: " + taskType);
                }
            }
            if (!doneSearchingLeft) {
                DownloadTaskType taskType2 = left.getValue().request.type;
                switch (taskType2) {
                    case ARTICLE:
                        articleDistance = Math.abs(left.getKey() - articleFocusIndex);
                        if (articleDistance <= distanceLeft) {
                            distanceLeft = articleDistance;
                            nearestLeft = left;
                        }
                        doneSearchingLeft = true;

                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Left type was an article download. articleDistance:%d",
                                articleDistance);
                        break;
                    default:
                        throw new IllegalStateException("Unhandled task type: " + taskType2);
                }
            }
        }

        if (nearestRight != null && nearestLeft != null) {
            if (distanceRight == distanceLeft) {
                if (nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal()) {
                    return nearestLeft;
                }
                return nearestRight;
            }
            return distanceRight < distanceLeft ? nearestRight : nearestLeft;
        }
        // A non-null start entry always sets nearestRight, so this throw cannot be reached while
        // the start is an ARTICLE task.
        if (nearestRight == null) {
            if (nearestLeft == null) {
                throw new IllegalStateException("If we have a starting entry, we should always have a task to " +
                        "return. Otherwise, the download operation tree should be empty.");
            }
            return nearestLeft;
        }
        return nearestRight;
    }

    /**
     * Compares the ceiling and floor of the index and uses the other one when either is missing;
     * with both present the ceiling wins unless the floor is strictly closer. With index 5, keys 4
     * and 6 give 6, while keys 3 and 8 give 3. An exact key match is both ceiling and floor.
     */
    private Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(
            TreeMap<Integer, ArticleDownloadFutureTask> tree, int index) {
        Entry<Integer, ArticleDownloadFutureTask> right = tree.ceilingEntry(index);
        Entry<Integer, ArticleDownloadFutureTask> nearest = tree.floorEntry(index);
        if (right == null || nearest == null) {
            if (right != null) {
                nearest = right;
            } else if (nearest == null) {
                nearest = null;
            }
        } else if ((Math.abs(right.getKey() - index) - Math.abs(nearest.getKey() - index)) <= 0) {
            nearest = right;
        }
        return nearest;
    }

    /**
     * Returns the already registered operation for the element if there is one, so repeat calls
     * share a single download; otherwise builds a new one, queues its task and posts a
     * reprioritization. checkForUpdate picks the update-then-download list over the plain
     * download-and-parse bucket.
     */
    public Operation requestArticleDownload(final Collection collection,
                                            final CollectionElement collectionElement, final Article article, int viewableIndex, boolean checkForUpdate) {
        // Negative indexes are rejected because priority is the distance from the focus index.
        if (viewableIndex < 0) {
            throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());
        }
        final Operation<OperationProgress> operation;
        // Checked again under the lock below before the new task is registered.
        final Operation<OperationProgress> pendingOperation = getPendingOperation(collectionElement);
        if (pendingOperation != null) {
            operation = pendingOperation;
        } else {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Requested download and parse for index: %d, article: %s", viewableIndex,
                    article.getId());
            Operation<OperationProgress> newOperation;
            if (checkForUpdate) {
                newOperation = _operationFactory.createArticleUpdateAndDownloadOperationList(collection,
                        collectionElement, article, false);
            } else {
                newOperation = _operationFactory.createArticleDownloadAndParseOperationBucket(article, collectionElement,
                        false);
            }
            final ArticleDownloadRequest request = new ArticleDownloadRequest(DownloadTaskType.ARTICLE,
                    collectionElement, article, viewableIndex, newOperation);
            final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);
            // Created before the task is published so no state change of the new operation is
            // missed.
            final Handler<Operation<OperationProgress>> stateChangedHandler = new Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> data) {
                    switch (data.getState()) {
                        case COMPLETED:
                        case FAILED:
                        case CANCELLED:
                            synchronized (CollectionDownloadManager.this) {
                                _pendingArticleTasks.remove(collectionElement);
                                // Uses the request's current index, which updateDownloadPriority
                                // may have changed since the task was queued.
                                _operationTree.remove(request.viewableIndex);
                                updateHasPendingDownloads();
                            }
                            break;
                        case PAUSED:
                            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Download operation was paused for article:%s",
                                    article.getId());
                            // A paused operation frees the scheduler slot by cancelling its future
                            // task and queues a fresh clone, so it waits in the tree again for its
                            // turn by distance.
                            task.cancel(true);
                            _downloadScheduler.schedule(task.clone());
                            break;
                        default:
                            break;
                    }
                }
            };
            request.setStateChangedHandler(stateChangedHandler);
            newOperation.getStateChangeSignal().add(stateChangedHandler);
            synchronized (this) {
                // Another caller may have registered this element after the first check; the new
                // operation is then detached and cancelled and the existing one returned.
                Operation<OperationProgress> doubleCheckOperation = getPendingOperation(collectionElement);
                if (doubleCheckOperation != null) {
                    newOperation.getStateChangeSignal().remove(stateChangedHandler);
                    newOperation.cancel();
                    return doubleCheckOperation;
                }
                _pendingArticleTasks.put(collectionElement, task);
                updateHasPendingDownloads();
            }
            // Scheduled outside the lock because the scheduler calls back into the synchronized
            // add.
            _downloadScheduler.schedule(task);
            _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
            operation = request.operation;
        }
        return operation;
    }

    /**
     * Null when no download is registered for the element.
     */
    private synchronized Operation<OperationProgress> getPendingOperation(final CollectionElement collectionElement) {
        return _pendingArticleTasks.containsKey(collectionElement) ? _pendingArticleTasks.get(collectionElement).request.operation : null;
    }

    /**
     * Only marks an ARTICLE task; the reprioritization runnable cancels its operation and drops it
     * from the tree. Unknown elements are ignored.
     */
    public synchronized void cancelDownloadRequest(CollectionElement collectionElement) {
        ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);
        if (task != null && task.request.type == DownloadTaskType.ARTICLE) {
            _operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
        }
    }
}
