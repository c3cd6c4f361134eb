/*
 * A priority blocking queue that also meets TaskQueue, so a poll returns whichever task the
 * supplied comparator ranks first; tasks that compare equal come out in no fixed order.
 */
package com.quaroria.jones.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class PrioritizedTaskQueue<T extends Runnable> extends
        PriorityBlockingQueue<T> implements TaskQueue<T> {

    private static final long serialVersionUID = 6380105380615106434L;

    public PrioritizedTaskQueue(int priorityQueueInitialCapacity,
            Comparator<Runnable> priorityComparator) {
        super(priorityQueueInitialCapacity, priorityComparator);
    }
}
