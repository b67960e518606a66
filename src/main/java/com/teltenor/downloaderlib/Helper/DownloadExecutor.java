/*
 * A lazily created, shared pool with exactly two worker threads. Downloads beyond two wait in an
 * unbounded queue in arrival order, so submit never rejects a task for lack of room. getQueue
 * exposes the live queue of waiting tasks, not the running ones.
 */
package com.teltenor.downloaderlib.Helper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 下载线程池：同时最多两个下载，其余排队
 */
public class DownloadExecutor {
    private static DownloadExecutor instance;
    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static synchronized DownloadExecutor getInstance() {
        if (instance == null) {
            instance = new DownloadExecutor();
        }
        return instance;
    }

    public void submit(Runnable task) {
        pool.execute(task);
    }

    public BlockingQueue<Runnable> getQueue() {
        return pool.getQueue();
    }
}
