package com.jalnedex.edgehvac.core.server.thread;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The program's shared pool: a fixed number of threads and a queue of the same size; submit
 * blocks while both are full instead of rejecting the task.
 */
public class BlockedThreadPool {

    private static volatile ExecutorService blockedThreadPool;

    /**
     * Threads are named name-0, name-1, ...; a second call replaces the pool returned by
     * getBlockedThreadPool.
     */
    public static ExecutorService createBlockedThreadPool(int size, String name) {
        blockedThreadPool = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(size),
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").build(),
                (runnable, executor) -> {
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("pool " + name + " is shut down");
                    }
                    try {
                        // 队列满时阻塞等待
                        executor.getQueue().put(runnable);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException(e);
                    }
                });
        return blockedThreadPool;
    }

    /**
     * Null until createBlockedThreadPool has run.
     */
    public static ExecutorService getBlockedThreadPool() {
        return blockedThreadPool;
    }
}
