/*
 * Collects Runnables from any thread and runs them when executeBatch is called, on the caller's
 * thread. The queue is a single shared instance.
 */
package com.netease.epay.sdk.base.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Work that waits until the server's config is known; run once by registration.
 */
public class InitDelayedTaskQueue {
    private static final InitDelayedTaskQueue INSTANCE = new InitDelayedTaskQueue();
    private final List<Runnable> tasks = new ArrayList<>();

    public static InitDelayedTaskQueue get() {
        return INSTANCE;
    }

    public synchronized void add(Runnable task) {
        tasks.add(task);
    }

    public void executeBatch() {
        List<Runnable> batch;
        synchronized (this) {
            batch = new ArrayList<>(tasks);
            // Taking and clearing under one lock means each task runs once, and tasks added while
            // the batch runs wait for the next call.
            tasks.clear();
        }
        for (Runnable r : batch) {
            // A task that throws stops the rest, which are already off the queue.
            r.run();
        }
    }
}
