package com.quaroria.jones.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Runs at most _maxSimultaneousTasks at once on _executor. Completing tasks free a slot and pull
 * the next task from _queue.
 */
public class TaskScheduler<T extends Runnable> {

    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    private final TaskQueue<T> _queue;
    private final Set<T> _runningTasks = new LinkedHashSet<>();
    private boolean _isPaused = false;
    private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<>();

    public TaskScheduler(Executor executor, TaskQueue<T> taskQueue, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        this._executor = executor;
        this._queue = taskQueue;
        this._maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Runs the task right away if there is capacity and the scheduler is not paused, otherwise queues it. The task
     * is wrapped so that its completion frees its slot and starts the next queued task.
     *
     * @param task
     */
    public synchronized void schedule(final T task) {
        // Paused or full means the task is queued, never dropped.
        if (!hasCapacityToRun() || _isPaused) {
            _queue.add(task);
            return;
        }

        final ListenableFutureTask<Void> wrapper = wrap(task);
        // The wrapper is registered before execution so cancel() can find it even while the task
        // is starting.
        _taskToWrapper.put(task, wrapper);
        _runningTasks.add(task);
        _executor.execute(wrapper);
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Start queued tasks until every free slot is filled or the queue is empty.
            T task;
            while (hasCapacityToRun() && (task = _queue.poll()) != null) {
                schedule(task);
            }
        }
    }

    public synchronized void pause() {
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    public synchronized void cancel(Runnable runnable) {
        final ListenableFuture<Void> task = _taskToWrapper.get(runnable);
        if (task != null) {
            task.cancel(true);
        } else {
            // Only running tasks have wrappers; a task still waiting is taken out of the queue.
            _queue.remove(runnable);
        }
    }

    public synchronized void cancelAll() {
        _queue.clear();
        for (Iterator<T> i = _runningTasks.iterator(); i.hasNext(); ) {
            final T task = i.next();
            final ListenableFuture<Void> wrapper = _taskToWrapper.get(task);
            // The entry is removed through the iterator before cancelling, because the cancel
            // listener calls onTaskComplete, which also removes from _runningTasks.
            i.remove();
            wrapper.cancel(true);
        }
    }

    /**
     * Remove all tasks from the running queue without cancelling them. Run the next task to keep a constant
     * number of tasks running.
     */
    public synchronized void clearRunningTasks() {
        // The wrappers still run, and their completion later calls runNextTask on slots that were
        // already cleared.
        for (T task : _runningTasks) {
            _taskToWrapper.remove(task);
        }
        _runningTasks.clear();
        runNextTask();
    }

    /**
     * A set of currently running tasks. The set of tasks returned is a snapshot of currently running tasks
     * and is safe to iterate over. No guarantees on the specific order of tasks in the set.
     *
     * @return A set of currently running tasks.
     */
    public synchronized Set<T> getRunningTasks() {
        return new LinkedHashSet<>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * The listener runs on the completing thread via directExecutor, and synchronization
     * serializes it with schedule.
     */
    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        // Cancellation also fires this listener, so cancelled tasks free their slots too.
        final ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        wrapper.addListener(new Runnable() {

            @Override
            public void run() {
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());

        return wrapper;
    }

    /**
     * Polls the {@link TaskQueue} for the "highest priority" task and schedules it if {@link #isPaused()} returns
     * false. If the {@link TaskQueue} is empty, nothing happens. This function should not be called directly, it is
     * only called internally when needed.
     */
    private synchronized void runNextTask() {
        if (!_isPaused) {
            final T task = _queue.poll();
            if (task != null) {
                // Going back through schedule re-checks capacity and pause, so a polled task can
                // be re-queued.
                schedule(task);
            }
        }
    }
}
