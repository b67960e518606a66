/*
 * Base class the app extends to receive download events. doStartService or doBindService records
 * the service class and starts or binds the service. Once bound, the connection registers this
 * handler, and the service then calls the abstract methods. download sends each request as a
 * startService Intent with extras, so it needs a recorded class but not a finished bind.
 */
package com.teltenor.downloaderlib.Service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.teltenor.downloaderlib.Helper.DMDownloaderError;

/**
 * 应用一侧的下载入口：启动并绑定下载服务，发出下载请求，接收服务转来的下载事件
 */
public abstract class ADMDownloaderHandler {
    private final Context context;
    private Class<? extends DMDownloaderService> serviceClass;
    private DMDownloaderService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // 只有本进程的下载服务给出LocalBinder
            if (binder instanceof DMDownloaderService.LocalBinder) {
                // Registration is what routes events here; registerHandler skips a handler already
                // on its list, so a reconnect does not double the events.
                service = ((DMDownloaderService.LocalBinder) binder).getService();
                service.registerHandler(ADMDownloaderHandler.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public ADMDownloaderHandler(Context context) {
        // The application context is kept so the handler does not hold an Activity; the given
        // context is used only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void doStartService(Class<? extends DMDownloaderService> cls) {
        serviceClass = cls;
        context.startService(new Intent(context, cls));
    }

    public void doBindService(Class<? extends DMDownloaderService> cls) {
        serviceClass = cls;
        context.bindService(new Intent(context, cls), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 请求下载；name是这次请求的标识，下载事件带回它
     */
    public void download(String url, String name, boolean force, String dir, String backupUrl) {
        // Uses the class from the last doStartService or doBindService call, so one of them must
        // run first.
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DMDownloaderService.EXTRA_URL, url);
        intent.putExtra(DMDownloaderService.EXTRA_NAME, name);
        intent.putExtra(DMDownloaderService.EXTRA_FORCE, force);
        intent.putExtra(DMDownloaderService.EXTRA_DIR, dir);
        intent.putExtra(DMDownloaderService.EXTRA_BACKUP_URL, backupUrl);
        context.startService(intent);
    }

    /**
     * Events arrive on the main thread, posted by the service. url is the one last requested for
     * the task in that service and can be null for tasks it resumed on its own. Every sized event
     * passes the total before the completed count.
     */
    public abstract void onStart(String url, String fileName);

    public abstract void onPending(String url, String fileName);

    public abstract void onConnected(String url, String fileName, long totalSize);

    public abstract void onProgress(String url, String fileName, long totalSize, long completeSize);

    public abstract void onFileExist(String url, String fileName, String realPath, long fileSize);

    public abstract void onPaused(String url, String fileName, long totalSize, long completeSize);

    public abstract void onCompleted(String url, String fileName, String realPath, long fileSize);

    public abstract void onCancelled(String url, String fileName, long totalSize, long completeSize);

    public abstract void onError(String url, String fileName, DMDownloaderError error, long totalSize, long completeSize);
}
