/*
 * Extends TaskScheduler with a priority-ordered waiting queue whose comparator reads priorities
 * from a map shared with the scheduler. schedule(task, priority) writes the map before a task can
 * enter the queue, and the queue deletes entries when tasks are polled or cleared, so the map
 * holds only waiting tasks.
 */
package com.quaroria.jones.utils.concurrent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A TaskScheduler whose waiting tasks run highest priority first (P's natural order; a null
 * priority comes last). Scheduling a waiting task again moves it to its new priority; scheduling
 * a running task again only records the priority.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>, T extends Runnable> extends TaskScheduler<T> {

    private static final int INITIAL_QUEUE_CAPACITY = 11;

    /** Priorities of the waiting tasks; guarded by this scheduler's lock, like the queue. */
    private final Map<Runnable, P> _priorities;
    private final PrioritizedTaskQueue<T> _queue;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, new HashMap<Runnable, P>());
    }

    /**
     * The map must exist before super() is called and be shared by queue and scheduler; Java
     * allows no local variable before super(), so chained constructors carry it.
     */
    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<Runnable, P> priorities) {
        this(executor, maxSimultaneousTasks, priorities, new WaitingQueue<P, T>(priorities));
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<Runnable, P> priorities,
                                     PrioritizedTaskQueue<T> queue) {
        super(executor, queue, maxSimultaneousTasks);
        _priorities = priorities;
        _queue = queue;
    }

    public synchronized void schedule(T task, P priority) {
        // A waiting task is taken out before its priority changes and then re-added, because the
        // queue places an element by its priority only on insertion.
        if (_queue.remove(task)) {
            _priorities.put(task, priority);
            _queue.add(task);
        } else if (!getRunningTasks().contains(task)) {
            _priorities.put(task, priority);
            schedule(task);
            if (!_queue.contains(task)) {
                // it started at once
                _priorities.remove(task);
            }
        }
    }

    /**
     * Orders by the priorities map, which the scheduler fills before a task enters the queue and
     * this queue empties as tasks leave it.
     */
    private static class WaitingQueue<P extends Comparable<? super P>, T extends Runnable> extends PrioritizedTaskQueue<T> {

        private static final long serialVersionUID = 1L;

        private final Map<Runnable, P> _priorities;

        WaitingQueue(final Map<Runnable, P> priorities) {
            super(INITIAL_QUEUE_CAPACITY, new Comparator<Runnable>() {
                @Override
                public int compare(Runnable a, Runnable b) {
                    // Example: with priorities 1 and 5, compare returns 5.compareTo(1) > 0, so the
                    // task at 5 polls first; ties return 0.
                    P pa = priorities.get(a);
                    P pb = priorities.get(b);
                    if (pa == null || pb == null) {
                        return pa == pb ? 0 : (pa == null ? 1 : -1);
                    }
                    return pb.compareTo(pa);
                }
            });
            _priorities = priorities;
        }

        @Override
        public T poll() {
            T task = super.poll();
            if (task != null) {
                // remove(Object) is not overridden, so only poll and clear drop entries; schedule
                // rewrites the entry right after its own remove.
                _priorities.remove(task);
            }
            return task;
        }

        @Override
        public void clear() {
            super.clear();
            _priorities.clear();
        }
    }
}
