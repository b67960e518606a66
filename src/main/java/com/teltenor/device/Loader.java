/*
 * Counts outstanding tasks: startTask and finishTask move the counter. whenComplete either fires
 * at once when nothing is pending, or stores the listener for the finishTask call that brings the
 * count to zero.
 */
package com.teltenor.device;

/**
 * 统计未完成的任务，全部完成后通知监听者一次
 */
public class Loader {
    public interface CompletionListener {
        void onComplete();
    }

    private int pending = 0;
    private CompletionListener listener;

    public synchronized void startTask() {
        pending++;
    }

    public void finishTask() {
        CompletionListener done = null;
        synchronized (this) {
            pending--;
            if (pending <= 0 && listener != null) {
                // The listener is cleared under the lock and called outside it, so it fires once
                // and may call back into this object.
                done = listener;
                listener = null;
            }
        }
        if (done != null) {
            done.onComplete();
        }
    }

    public void whenComplete(CompletionListener l) {
        synchronized (this) {
            if (pending > 0) {
                // A later whenComplete call replaces any listener stored earlier.
                listener = l;
                return;
            }
        }
        l.onComplete();
    }
}
