/*
 * Runs queued HttpTask work one task at a time on a dedicated HandlerThread named q_http. The
 * constructor starts the thread and posts a loop that never returns; it takes each task from
 * TaskQueue, runs it, then gives the task's slot count back to the queue. A task's exception is
 * logged and the loop goes on; releaseSlot runs only after run returns normally.
 */
package com.teltenor.http;

import android.os.Handler;
import android.os.HandlerThread;

import com.teltenor.device.Logger;
import com.teltenor.device.TaskQueue;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;

public class HttpQueue{

    private HandlerThread thread;
    private Handler handler;
    private Header[] headers = null;
    private Lock lock = new ReentrantLock();
    private TaskQueue taskQueue = new TaskQueue();
    private static HttpQueue instance;

    private static String userAgent = "";
    private static String referer = "";


    public static class HttpTask implements Runnable{
        /**
         * slots defaults to 0, which releaseSlot ignores. The base run body is empty.
         */
        int slots = 0;
        public HttpTask(int slots){
            this.slots = slots;
        }

        public HttpTask(){
            this.slots = 0;
        }

        @Override
        public void run(){

        }
    }


    /**
     * Creates the shared instance lazily on first call; the public constructor can still make
     * others.
     */
    public static HttpQueue getInstance(){
        if(instance == null)
            instance = new HttpQueue();
        return instance;
    }

    public HttpQueue(){
        this.taskQueue.init();

        this.thread = new HandlerThread("q_http");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable never exits, so this thread's looper handles nothing else
                // after it.
                for(;;){
                    HttpTask t = (HttpTask)HttpQueue.this.taskQueue.take();

                    Logger.info("HttpQueueTask start running...");

                    try{
                        t.run();
                        HttpQueue.this.releaseSlot(t.slots);
                    }
                    catch(Exception e){
                        Logger.error("Running a http task FAILED with exception:");
                        e.printStackTrace();
                    }

                }
            }
        });
    }


    /**
     * Only positive counts reach TaskQueue.addSlots; zero and negative values are ignored.
     */
    public void releaseSlot(int n){
        if(n > 0)
            this.taskQueue.addSlots(n);
    }


    public void enqueue(HttpTask task){
        this.taskQueue.add(task);
    }

    /**
     * Delegates to TaskQueue.clear.
     */
    public void cancelAll() {
        this.taskQueue.clear();
    }
}
