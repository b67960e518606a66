/*
 * Runs downloads through TaskManager and relays their events to registered ADMDownloaderHandler
 * objects. A request arrives either as a start intent carrying the EXTRA_ keys or through download
 * on the bound instance. TaskManager gives each request a task id, and the request's url is kept
 * in urls under that id. TaskManager reports back through DownloadListener2 with that id; dispatch
 * swaps the id for the url and posts the event to the main thread, once for each registered
 * handler. Stored tasks are resumed once per service instance, on the first start command.
 */
package com.teltenor.downloaderlib.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.teltenor.downloaderlib.FileValidator.IDMDownloaderValidatorCallback;
import com.teltenor.downloaderlib.Helper.DMDownloaderError;
import com.teltenor.downloaderlib.Helper.NetworkUtils;
import com.teltenor.downloaderlib.b.DownloadListener2;
import com.teltenor.downloaderlib.b.TaskManager;
import com.teltenor.downloaderlib.store.TaskInfo;
import com.teltenor.downloaderlib.store.TaskStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 下载服务：收到下载请求（startService的Intent）后交给TaskManager，
 * 下载事件以任务号（sessionKey）和请求名（taskKey）回调，并转给绑定的ADMDownloaderHandler。
 */
public class DMDownloaderService extends Service implements DownloadListener2 {
    static final String EXTRA_URL = "dm_url";
    static final String EXTRA_NAME = "dm_name";
    static final String EXTRA_FORCE = "dm_force";
    static final String EXTRA_DIR = "dm_dir";
    static final String EXTRA_BACKUP_URL = "dm_backup_url";
    private static final String TAG = "DMDownloaderService";

    /**
     * Hands back the service object itself, so a client in the same process can call download and
     * register handlers directly.
     */
    public class LocalBinder extends Binder {
        public DMDownloaderService getService() {
            return DMDownloaderService.this;
        }
    }

    /**
     * This is only created in onCreate, so setValidatorCallback must not be called before the
     * service is created.
     */
    private TaskManager taskManager;
    private boolean resumed;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own lock, because binder clients register and unregister here while dispatch
     * copies the list.
     */
    private final List<ADMDownloaderHandler> handlers = new ArrayList<ADMDownloaderHandler>();
    /**
     * Maps task id to url. It is guarded by its own lock, because it is filled here and read in
     * dispatch for each event.
     */
    private final HashMap<String, String> urls = new HashMap<String, String>();

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        taskManager = new TaskManager(this);
        taskManager.setListener(this);
    }

    public void setValidatorCallback(IDMDownloaderValidatorCallback callback) {
        taskManager.setValidatorCallback(callback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!resumed) {
            // 上次未完成的任务在服务第一次收到命令时继续
            resumed = true;
            // 先记下这些任务的地址，它们的下载事件同样带着url
            for (TaskInfo task : TaskStore.getInstance(this).queryAll()) {
                synchronized (urls) {
                    // Each resumed task is recorded, so a later download call that gets one of
                    // these ids counts as a duplicate.
                    urls.put(task.taskId, task.url);
                }
            }
            // Resuming only after the map is filled lets the first events of resumed tasks find
            // their url.
            taskManager.resumeAll();
        }
        // START_STICKY restarts can deliver a null intent, and an intent without a url only
        // triggers the resume step above.
        if (intent != null && intent.getStringExtra(EXTRA_URL) != null) {
            download(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_NAME),
                    intent.getBooleanExtra(EXTRA_FORCE, false), intent.getStringExtra(EXTRA_DIR),
                    intent.getStringExtra(EXTRA_BACKUP_URL));
        }
        return START_STICKY;
    }

    /**
     * 加入下载；force为true时允许用移动网络下载，否则等Wi-Fi
     */
    public String download(String url, String name, boolean force, String dir, String backupUrl) {
        String taskId = taskManager.addDownloadWithName(url, name, force, dir, backupUrl);
        boolean duplicate;
        synchronized (urls) {
            // The duplicate flag is true when this id was already requested in this service or
            // resumed from the store; either way the map keeps the newest url.
            duplicate = urls.containsKey(taskId);
            urls.put(taskId, url);
        }
        addTask(taskId, name, duplicate, dir);
        return taskId;
    }

    /** 一个下载请求已加入；isDupCancel表示同一任务已在本服务中请求过，不另开下载 */
    public void addTask(String sessionKey, String taskKey, boolean isDupCancel, String dupPath) {
        Log.d(TAG, "Task added " + sessionKey + " dir " + dupPath);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder, but every binder returns the same service.
        return new LocalBinder();
    }

    void registerHandler(ADMDownloaderHandler handler) {
        synchronized (handlers) {
            // Registering the same handler twice has no effect, and removing a handler that was
            // never registered does nothing.
            if (!handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    void unregisterHandler(ADMDownloaderHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /**
     * One handler call, with the url already in place of the task id.
     */
    private interface Event {
        void send(ADMDownloaderHandler handler, String url);
    }

    /**
     * The url is read when the event is dispatched and is null for an id that is not in the map.
     * The handler list is copied, so a handler registered or removed after the post does not
     * change who gets this event. Posts to the main looper run in the order they were made.
     */
    private void dispatch(String taskId, final Event event) {
        final String url;
        synchronized (urls) {
            url = urls.get(taskId);
        }
        final List<ADMDownloaderHandler> targets;
        synchronized (handlers) {
            targets = new ArrayList<ADMDownloaderHandler>(handlers);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ADMDownloaderHandler h : targets) {
                    event.send(h, url);
                }
            }
        });
    }

    @Override
    public void onFileExist(String taskID, final String fName, final String filePath, final long writtenBytes) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                h.onFileExist(url, fName, filePath, writtenBytes);
            }
        });
    }

    @Override
    public void onCompleted(String taskID, final String fName, final String filePath, final long totalBytes) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                h.onCompleted(url, fName, filePath, totalBytes);
            }
        });
    }

    @Override
    public void onStart(String taskID, final String fName) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                h.onStart(url, fName);
            }
        });
    }

    @Override
    public void onProgress(String taskID, final String fName, final long writtenBytes, final long contentLength) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                // The handler's onProgress takes the length before the written bytes, the reverse
                // of the listener's order. onPaused, onCancelled and onError pass their totals in
                // the same reversed way.
                h.onProgress(url, fName, contentLength, writtenBytes);
            }
        });
    }

    @Override
    public void onPending(String taskID, final String fName) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                h.onPending(url, fName);
            }
        });
    }

    @Override
    public void onConnected(String taskID, final String fName, final long contentLength) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                h.onConnected(url, fName, contentLength);
            }
        });
    }

    @Override
    public void onPaused(String taskID, final String fName, final long writtenBytes, final long totalBytes) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                h.onPaused(url, fName, totalBytes, writtenBytes);
            }
        });
    }

    @Override
    public void onCancelled(String taskID, final String fName, final long writtenBytes, final long totalBytes) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                h.onCancelled(url, fName, totalBytes, writtenBytes);
            }
        });
    }

    @Override
    public void onError(String taskID, final String fName, final DMDownloaderError err, final long writtenBytes, final long totalLength) {
        dispatch(taskID, new Event() {
            public void send(ADMDownloaderHandler h, String url) {
                h.onError(url, fName, err, totalLength, writtenBytes);
            }
        });
    }
}
