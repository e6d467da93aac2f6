/*
 * Base task that PriorityBlockingQueue can order; subclasses supply run().
 */
package com.zenbenia.data.util.simplethread;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A task for a priority queue: higher priority first, then in the order made.
 */
public abstract class SimpleRunnable implements Runnable, Comparable<SimpleRunnable> {

    private static final AtomicLong SEQ = new AtomicLong();

    private final TaskPriority priority;
    /**
     * Taken from one counter shared by all tasks when the object is built, so ties break by
     * creation order, not by submission order.
     */
    private final long seq = SEQ.getAndIncrement();

    public SimpleRunnable() {
        this(TaskPriority.NORMAL);
    }

    public SimpleRunnable(TaskPriority priority) {
        this.priority = priority;
    }

    public TaskPriority getPriority() {
        return priority;
    }

    @Override
    public int compareTo(SimpleRunnable other) {
        // A higher ordinal sorts first. This HIGH (2) against other LOW (0) gives 0 - 2 = -2, so
        // this task is taken earlier.
        int byPriority = other.priority.ordinal() - priority.ordinal();
        return byPriority != 0 ? byPriority : Long.compare(seq, other.seq);
    }
}
