/*
 * Singleton holding two executors whose queues order waiting SimpleRunnables by priority.
 * CONCURRENT work gets three threads and SERIAL work gets one.
 */
package com.zenbenia.data.util.simplethread;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's background tasks by priority.
 */
public class TaskManager {

    private static final TaskManager INSTANCE = new TaskManager();

    /**
     * While fewer than three threads are running, a task goes straight to a new thread, so
     * priority only orders tasks that have to wait. The unbounded queue means no thread beyond the
     * core count is ever made.
     */
    private final ThreadPoolExecutor concurrent = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());
    /**
     * With one thread, SERIAL tasks never overlap, but a waiting HIGH task still runs before
     * NORMAL tasks queued earlier.
     */
    private final ThreadPoolExecutor serial = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    private TaskManager() {
        // Idle threads end after 30 seconds, and new ones start with the next task.
        concurrent.allowCoreThreadTimeOut(true);
        serial.allowCoreThreadTimeOut(true);
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public void execute(SimpleRunnable runnable) {
        execute(runnable, ThreadType.CONCURRENT);
    }

    public void execute(SimpleRunnable runnable, ThreadType type) {
        (type == ThreadType.SERIAL ? serial : concurrent).execute(runnable);
    }
}
