/*
 * Base class for background workers. start creates a HandlerThread named after the subclass and a
 * WorkerHandler on it, which subclasses use to run work off the calling thread. Registered
 * listener Handlers receive results as Messages carrying an int code and an optional object. start
 * and stop only act when the started flag allows it, and stop makes the looper quit.
 */
package com.sysato.me.worker;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.Vector;

public class MessageDispatcher {
    protected Context context;

    protected boolean started = false;

    protected WorkerHandler handler;
    private HandlerThread thread;

    /**
     * Vector locks on itself, so the synchronized blocks below share a lock with add and remove
     * calls from other threads.
     */
    private final List<Handler> listeners = new Vector<Handler>();

    public void start(Context context) {
        if (!started) {
            started = true;
            this.context = context;
            thread = new HandlerThread(getClass().getSimpleName());
            thread.start();
            handler = new WorkerHandler(thread.getLooper());
        }
    }

    public void stop() {
        if (started) {
            // -1 makes the worker thread quit
            handler.sendEmptyMessage(-1);
            started = false;
        }
    }

    public void addListener(Handler handler) {
        // The same Handler is never added twice, so it gets each message only once.
        if (!listeners.contains(handler)) {
            listeners.add(handler);
        }
    }

    public void removeListener(Handler handler) {
        listeners.remove(handler);
    }

    public void notifyListeners(int what, Object object) {
        synchronized (listeners) {
            for (Handler listener : listeners) {
                // A null object is sent as an empty message with only the code.
                if (object == null) {
                    listener.sendEmptyMessage(what);
                } else {
                    Message msg = new Message();
                    msg.what = what;
                    msg.obj = object;
                    listener.sendMessage(msg);
                }
            }
        }
    }

    public void notifyEmpty(int what) {
        synchronized (listeners) {
            for (Handler listener : listeners) {
                listener.sendEmptyMessage(what);
            }
        }
    }
    
    public class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Other messages go to Handler's empty default. Posted Runnables run without reaching
            // this method.
            if (msg.what == -1) {
                getLooper().quit();
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
