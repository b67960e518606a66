/*
 * Thread-safe first-in, first-out queue of tasks: add wakes any waiting consumers, and take blocks
 * until something arrives, returning null if interrupted.
 */
package com.teltenor.device;

import java.util.LinkedList;

/**
 * 阻塞任务队列：take()等待到有任务为止；addSlots记录任务归还的名额
 */
public class TaskQueue {
    private final LinkedList<Object> tasks = new LinkedList<Object>();
    private int slots;

    public synchronized void init() {
        tasks.clear();
        slots = 0;
    }

    public synchronized void add(Object task) {
        tasks.addLast(task);
        notifyAll();
    }

    public synchronized Object take() {
        while (tasks.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return tasks.removeFirst();
    }

    public synchronized void addSlots(int n) {
        // The slot count is only accumulated here; take never reads it.
        slots += n;
        notifyAll();
    }

    public synchronized void clear() {
        tasks.clear();
    }
}
