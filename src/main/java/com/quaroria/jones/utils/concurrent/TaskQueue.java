package com.quaroria.jones.utils.concurrent;

/**
 * Holds tasks waiting for a slot in TaskScheduler. The order in which poll returns them is up to
 * the implementation.
 */
public interface TaskQueue<T extends Runnable> {

    /**
     * Inserts the specified task into this queue.
     */
    boolean add(T task);

    /**
     * Returns null when the queue is empty, and the scheduler relies on that to stop.
     */
    T poll();

    /**
     * Takes the task out of this queue if it is waiting there.
     */
    boolean remove(Object task);

    void clear();
}
