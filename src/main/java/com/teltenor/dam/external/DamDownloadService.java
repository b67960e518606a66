/*
 * Runs the downloader library's service for APK downloads, turning each download callback into a
 * status notification and a recorded download action that is queued for upload. A task key is
 * Base64 text of a JSON task model; ApkUtils.loadTaskModel decodes it whenever a callback or
 * validator needs the ad, slot, session, URL and tracking lists. Each action is first saved to
 * LocalStore, then a single-thread pool drains stored actions in batches and posts them, deleting
 * only what the server accepted. When a download finishes or is found on disk, the installer opens
 * and the APK's package is marked with its task key, so the later package broadcast can show a
 * launch notice and send the install-complete report. onCreate must run first: it creates the
 * pool, initializes LocalStore, registers the receiver, decodes the icon and installs the
 * validator callback.
 */
package com.teltenor.dam.external;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.teltenor.dam.config.DebugFlags;
import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.device.LocalStore;
import com.teltenor.dam.download.DataSavingReporter;
import com.teltenor.dam.download.HttpClientHolder;
import com.teltenor.dam.models.download.DamDownloadTaskModel;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.dam.models.store.DNEvent;
import com.teltenor.dam.models.store.Token;
import com.teltenor.device.Constants;
import com.teltenor.device.EncodingUtils;
import com.teltenor.device.FileHashUtils;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;
import com.teltenor.downloaderlib.Connection.IDMNetworkConnection;
import com.teltenor.downloaderlib.FileValidator.ADMConnectionValidator;
import com.teltenor.downloaderlib.FileValidator.ADMFileValidator;
import com.teltenor.downloaderlib.FileValidator.IDMDownloaderValidator;
import com.teltenor.downloaderlib.FileValidator.IDMDownloaderValidatorCallback;
import com.teltenor.downloaderlib.Helper.DMDownloaderError;
import com.teltenor.downloaderlib.Service.DMDownloaderService;
import com.teltenor.http.HttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/// new download service for damsdk
public class DamDownloadService extends DMDownloaderService {
    /**
     * 最后一次发送下载进度上报时间, 防止过度进行下载通知处理
     * 定时进行下载进度上报动作
     */
    private long mPostProgressTimeMark = 0;
    /**
     * 缓存收到的通知图标
     */
    private Bitmap mNotificationSmallIcon;

    /**
     * 为了避免无意义的进度上报, 我们需要加以限制
     * 需要保存该变量作为更进一步的限制
     */
    private HashMap<String, ProgressReportState> mProgressReportHistory = new HashMap<String, ProgressReportState>();

    /*内部对象*/
    /**
     * 等待发送的下载事件上报线程池
     */
    private ThreadPoolExecutor mReportingThreadPool;
    /**
     * 等待发送的下载事件上报线程池任务队列
     */
    private BlockingQueue<Runnable> mReportingThreadPoolQueue;

    /**
     * 下载器最新的通知图标, base64编码方式
     */
    private static final String NOTIFICATION_SMALL_ICON = "iVBORw0KGgoAAAANSUhEUgAAABoAAAAaCAYAAACpSkzOAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAAN1wAADdcBQiibeAAAABl0RVh0U29mdHdhcmUAd3d3Lmlua3NjYXBlLm9yZ5vuPBoAAADqSURBVEiJ7dVLSgNBFIXhLw9bdEPBxegqXIQv1E1EcRCVCM7dSUYGs4iUg24htE3qdjrRSQ5cqqCqzl/3Ug/yOsY9Zki1mOEORwGfrG4bAPW42QZoHgB95kx6AVAKbmitVz9o0ll70B70/6BTvy9jVPV1Z+smD/HesKhtfKDI7ewAzx0gbzjMF6AbbBrJpAk2aQF53QTyowEeApCXLpAobKLMfisaYNwAGVdjIUXvS4GnlfmPYuVKSL0VSOQT7OMcS+UXvwyCtAVtosQfv3VfVX+0A/+Tqp3Dle5vWy4uKE/ONRY7ACxwieIbAv+zglWUXG8AAAAASUVORK5CYII=";
/*广播相关*/
    /**
     * 收到安装完成后处理事件
     *
     * @param event 安装事件类型
     * @param pkg   安装的软件包
     */
    public void onInstallComplete(String event, String pkg) {
        // Only packages marked in LocalStore by saveTaskPackage, after a download finished or was
        // found on disk, get a notice and reports; any other install broadcast is ignored here.
        if (ApkUtils.isPackageRecorded(this, pkg)) {
            /*如果包名存在, 进行安装成功提示处理*/
            Notification.Builder builder = ApkUtils.createNotificationBuilder(this, mNotificationSmallIcon);
            /*设置标题*/
            builder.setContentTitle("应用已经安装完成");
            // getInstalledAppLabel yields null when the label can't be read, and then the generic
            // title set just above stays.
            String name = ApkUtils.getInstalledAppLabel(this, pkg);
            if (!StringUtils.isEmpty(name)) {
                builder.setContentTitle(name + "已经安装完成");
            }
            // The text invites a tap, but the tap only works when a launch intent is found below.
            builder.setContentText("点击立即打开");
            /*设置点击后点开应用*/
            Intent intent = ApkUtils.getLaunchIntent(this, pkg);
            // getLaunchIntentForPackage returns null for packages without a launchable activity,
            // and the notice is then shown with no click action.
            if (intent != null) {
                // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that
                // already exists, instead of keeping the old one.
                PendingIntent start = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(start);
            }
            /*通知任务完成*/
            ApkUtils.notifyNotification(this, builder, 10086, Notification.FLAG_AUTO_CANCEL);
            /*进行结束上报*/
            DamDownloadTaskModel model = ApkUtils.loadTaskModel(ApkUtils.getRecordedTaskId(this, pkg));
            /*判断事件类型*/
            if (StringUtils.equals(event, Intent.ACTION_PACKAGE_ADDED)) {
                /*完成增加事件*/
                downloadApkInstallCompleteAction(InstallEventType.ADD, pkg, model);
            }
            // Each action string is compared separately, so an event matching none of the three
            // sends no install-complete report, but the record is still removed below.
            if (StringUtils.equals(event, Intent.ACTION_PACKAGE_CHANGED)) {
                /*完成改变事件*/
                downloadApkInstallCompleteAction(InstallEventType.CHANGED, pkg, model);
            }
            // The task model was read above before removeRecord runs, because the model is found
            // only through the mark that removeRecord deletes.
            if (StringUtils.equals(event, Intent.ACTION_PACKAGE_REPLACED)) {
                /*完成替换事件*/
                downloadApkInstallCompleteAction(InstallEventType.REPLACE, pkg, model);
            }
            /*删除记录*/
            ApkUtils.removeRecord(this, pkg);
        }
    }

    /**
     * Kinds of package broadcast that onInstallComplete maps from ACTION_PACKAGE_ADDED,
     * ACTION_PACKAGE_CHANGED and ACTION_PACKAGE_REPLACED.
     */
    private enum InstallEventType {
        ADD,
        CHANGED,
        REPLACE,
    }

    /**
     * 通知显示与apk文件信息相关的辅助函数集合
     */
    private static class ApkUtils {
        ///构建下载通知的builder
        private static Notification.Builder createNotificationBuilder(Context context, Bitmap smallicon) {
            // Every notification in this service starts from this builder, so the icon, group and
            // default title set here are shared by waiting, progress, error, completion and
            // install notices.
            Notification.Builder builder = new Notification.Builder(context);
            /*配置builder*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Icon.createWithBitmap and setSmallIcon(Icon) need API 23; older devices fall
                // back to the host application's launcher icon resource.
                builder.setSmallIcon(Icon.createWithBitmap(smallicon));
            } else {
                builder.setSmallIcon(context.getApplicationInfo().icon);
            }
            /*配置构建器支持的android版本*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // setGroup exists from API 20; every notification built here is marked as the
                // summary of the same group.
                builder.setGroup("com.addam.download.notification.group");
                builder.setGroupSummary(true);
            }
            // Callers replace this default title when they have an app label or, in debug mode,
            // the session key.
            builder.setContentTitle("应用下载");
            return builder;
        }

        /**
         * Builds the notification, ORs in the caller's extra flags and posts it under id, which
         * replaces any notification already shown with that id.
         */
        private static void notifyNotification(Context context, Notification.Builder builder, int id, int flag) {
            Notification notify = null;
            // build() is the API 16 call; getNotification() is the older equivalent with the same
            // result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notify = builder.build();
            } else {
                notify = builder.getNotification();
            }
            notify.flags |= flag;
            // Failures from the notification service are logged and swallowed, so a notification
            // problem never interrupts the download callback that asked for it.
            try {
                /*获取通知管理句柄*/
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                /*消息通知*/
                manager.notify(id, notify);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info("Notify a notification failed!");
            }
        }

        /**
         * 存储当前安装包对应的taskId
         * @param context 上下文句柄, 用户获取apk的包名
         * @param path apk安装文件的路径
         * @param taskId 目标对应的taskId
         */
        private static void saveTaskPackage(Context context, String path, String taskId) {
            // getApkPackageName returns null when the file can't be parsed, and that null is
            // passed on as the mark's key.
            LocalStore store = LocalStore.getInstance();
            if (store != null) {
                store.saveInstallMark(getApkPackageName(context, path), taskId);
            }
        }

        /**
         * 读取存储的下载任务模型
         *
         * @param taskId base64编码的任务key
         */
        private static DamDownloadTaskModel loadTaskModel(String taskId) {
            // Task keys are Base64 text of a JSON model: decode to the JSON string, then parse
            // into DamDownloadTaskModel. An empty or null key yields null, which every report
            // method treats as invalid input.
            if (!StringUtils.isEmpty(taskId)) {
                String json = EncodingUtils.decodeBase64Text(taskId);
                DamDownloadTaskModel taskModel = DamDownloadTaskModel.fromJsonString(DamDownloadTaskModel.class, json);
                return taskModel;
            }
            /*无效的taskid*/
            return null;
        }

        /**
         * 获取CRC32编码
         */
        private static long crc32Hash(String string) {
            // Turns a session key into a notification id; the same session always hashes to the
            // same value, so its waiting, progress, error and completion notices replace one
            // another. getBytes uses the platform default charset.
            long result = 0;
            CRC32 crc32 = new CRC32();
            crc32.update(string.getBytes());
            result = crc32.getValue();
            return result;
        }

        /**
         * 获取apk文件的包名信息
         *
         * @param context  上下文句柄
         * @param filePath apk文件路径
         */
        private static String getApkPackageName(Context context, String filePath) {
            // getPackageArchiveInfo parses the APK on disk without installing it; a null result or
            // any exception gives null.
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // The sourceDir paths matter only when resources are loaded, as in
                    // getApkLabel; the package name comes from the parsed manifest.
                    appInfo.sourceDir = filePath;
                    appInfo.publicSourceDir = filePath;
                    return appInfo.packageName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 获取apk文件的版本信息
         *
         * @param context  上下文句柄
         * @param filePath apk文件路径
         */
        private static String getApkVersionName(Context context, String filePath) {
            // Same parsing as getApkPackageName but returns the manifest versionName, which is
            // null when the APK declares none.
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    appInfo.sourceDir = filePath;
                    appInfo.publicSourceDir = filePath;
                    return packageInfo.versionName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 获取一个apk文件的应用名
         *
         * @param context  上下文句柄
         * @param filePath apk文件路径
         */
        private static String getApkLabel(Context context, String filePath) {
            // Returns the application label of an APK file that is not yet installed, or null when
            // parsing fails.
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                /* 设置apk文件路径, 以便加载应用名 */
                    appInfo.sourceDir = filePath;
                    appInfo.publicSourceDir = filePath;
                    // loadLabel can resolve a label resource only because sourceDir and
                    // publicSourceDir now point at the archive; without them there are no
                    // resources to read the label from.
                    return appInfo.loadLabel(pm).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 获得一个已经安装应用的应用名
         *
         * @param context  上下文句柄
         * @param packageName 包名
         */
        private static String getInstalledAppLabel(Context context, String packageName) {
            // Looks up the label of an installed package; a package that is not installed raises
            // NameNotFoundException, caught here so null is returned.
            String ret = null;
            try {
                PackageManager pm = context.getApplicationContext().getPackageManager();
                ret = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * 打开一个apk文件并尝试安装
         *
         * @param context 上下文句柄
         * @param path    文件路径
         */
        private static void openApkInstaller(Context context, String path) {
            // startActivity is called from a Service context, which works only because
            // buildInstallIntent sets FLAG_ACTIVITY_NEW_TASK; a null intent means building failed
            // and nothing is opened.
            Intent intent = buildInstallIntent(context, path);
            if (intent != null) {
                context.startActivity(intent);
            }
        }

        /**
         * 安装apk文件的处理代码
         *
         * @param context  上下文句柄
         * @param filePath apk文件的路径
         */
        private static Intent buildInstallIntent(Context context, String filePath) {
            // The same intent serves both the completion notice's click action and the immediate
            // installer launch.
            Uri uri = Uri.fromFile(new File(filePath));
            Intent intent = null;
            try {
                /*根据API及版本号的分别处理*/
                intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed to start an activity from the service, or from a
                // PendingIntent fired outside any activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                /* 安卓7.0及以上版本通过FileProvider提供文件 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 a file URI handed to another app raises FileUriExposedException,
                    // so a FileProvider content URI replaces it and the installer gets read
                    // permission. The authority, package name plus ".fileprovider", must match a
                    // declared provider whose paths cover the file; otherwise getUriForFile throws
                    // and the catch returns null.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filePath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The APK MIME type routes the ACTION_VIEW intent to the package installer.
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // Marks the intent with a boolean extra set to true for whatever receives the
                // install request.
                intent.putExtra("INSTALL_FROM_ADDAM", true);
            } catch (Exception e) {
                // Any exception leaves the caller with null, and both callers check for null
                // before using the intent.
                e.printStackTrace();
                Logger.info("Install apk " + filePath + " failed " + e);
                intent = null;
            }
            return intent;
        }

        /**
         * 获取一个包名对应应用的启动Intent
         *
         * @param context 上下文句柄
         * @param pkg     包名
         */
        private static Intent getLaunchIntent(Context context, String pkg) {
            // Returns null when the package has no launchable activity.
            return context.getPackageManager().getLaunchIntentForPackage(pkg);
        }

        /**
         * 判断当前包是否为事件标记包
         *
         * @param context 上下文句柄
         * @param pkg     包名
         */
        private static boolean isPackageRecorded(Context context, String pkg) {
            // All mark helpers treat a missing LocalStore as having no mark: false, null, or
            // nothing deleted.
            LocalStore store = LocalStore.getInstance();
            if (store != null) {
                return store.hasInstallMark(pkg);
            }
            return false;
        }

        /**
         * 获取包背后藏着的taskid信息
         *
         * @param context 上下文句柄
         */
        private static String getRecordedTaskId(Context context, String pkg) {
            // Returns the Base64 task key saved by saveTaskPackage, ready to pass to
            // loadTaskModel.
            LocalStore store = LocalStore.getInstance();
            if (store != null) {
                return store.getInstallMark(pkg);
            }
            return null;
        }

        /**
         * 删除当前包名对应的taskId记录
         *
         * @param context 上下文句柄
         */
        private static void removeRecord(Context context, String pkg) {
            // Called only after the install notice and report are done, so a repeated broadcast
            // for the same package finds no mark and is ignored.
            LocalStore store = LocalStore.getInstance();
            if (store != null) {
                store.deleteInstallMark(pkg);
            }
        }

        /**
         * 获取当前的文件大小
         */
        private static long getFileSize(Context context, String path) {
            // Returns 0 for an empty path, a missing file or a directory; otherwise the file's
            // byte length.
            long fileS = 0;
            if (!StringUtils.isEmpty(path)) {
                File f = new File(path);
                if (f.exists() && f.isFile()) {
                    fileS = f.length();
                }
            }
            return fileS;
        }
    }

    /**
     * 文件md5校验定义
     */
    private static class Md5FileValidator extends ADMFileValidator{
        /**
         * Static so the path seen during validation is still there when the validator callback's
         * onValidateFailed runs, since that callback receives only the session key; each session's
         * entry is added or overwritten here.
         */
        private static HashMap<String, String> filePathBySession = new HashMap<String, String>();

        private String taskKey;
        private String sessionKey;

        /**
         * One instance per download, created in onValidatorBuild with that download's session and
         * task keys.
         */
        Md5FileValidator(String sessionKey, String taskKey) {
            this.sessionKey = sessionKey;
            this.taskKey = taskKey;
        }

        @Override
        public boolean validateFile(String filePath) {
            Logger.info("Start validateFile... " + filePath);
            boolean result = false;
            /*设置sessionkey和filepath的辅助关系*/
            if (!StringUtils.isEmpty(sessionKey) && !StringUtils.isEmpty(filePath)){
                filePathBySession.put(sessionKey, filePath);
            }
            DamDownloadTaskModel taskModel = ApkUtils.loadTaskModel(taskKey);
            String fileMD5 = FileHashUtils.fileMd5(filePath);
            // Starts as passing; only a definite mismatch fails. Two different non-empty hashes
            // give false, while an empty model hash, an empty computed hash or an undecodable task
            // key all give true.
            result = true;
            /*进行有效性判断*/
            if (taskModel != null) {
                if (!StringUtils.isEmpty(taskModel.fileMD5)) {
                    if (!StringUtils.isEmpty(fileMD5)) {
                        // Reached only when both hashes are non-empty.
                        if (!StringUtils.equals(taskModel.fileMD5, fileMD5)) {
                            /*文件校验的结果不匹配*/
                            result = false;
                        }
                        Logger.info("Validating match result " + result + " for MD5 " + taskModel.fileMD5 + " VS " + fileMD5);
                    } else {
                        Logger.info("Validating  hash md5 for file failed, ignore");
                    }
                } else {
                    Logger.info("Validating  model md5 is empty, ignore");
                }
            } else {
                Logger.info("Validating  model is empty, ignore");
            }
            return result;
        }

        @Override
        public boolean isRequired() {
            return false;
        }
    }

    /**
     * 默认下载的连通性检测
     */
    private class DownloadConnectionValidator extends ADMConnectionValidator{

        private String taskKey;
        private String sessionKey;

         DownloadConnectionValidator(String sessionKey, String taskKey) {
            this.sessionKey = sessionKey;
            this.taskKey = taskKey;
        }

         @Override
        public boolean validateConnection(IDMNetworkConnection connection) {
            // Accepts every connection, so this validator never fails a download.
            return true;
        }

        @Override
        public boolean isRequired() {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /*创建上报队列线程池*/
        mReportingThreadPoolQueue = new LinkedBlockingQueue<Runnable>();
        // One thread and an unbounded LinkedBlockingQueue: drains queued by reportAction run
        // strictly one after another, so two drains never post the same stored events at once.
        // With core and maximum size both 1, the 300-second keep-alive never ends the thread. The
        // pool must exist before the first reportAction.
        mReportingThreadPool = new ThreadPoolExecutor(1, 1, 300L, TimeUnit.SECONDS, mReportingThreadPoolQueue);
        /*初始化得到根据需要初始化的localstore句柄*/
        LocalStore.initialize(getApplicationContext());
        /*获取当前的上下文配置*/
        LocalStore store = LocalStore.getInstance();
        // getInstance may return null; then no User-Agent is applied here.
        if (store != null){
            String userAgent = store.getWebAgentString();
            /*设置UA的配置, 避免坏的UA配置*/
            if (!StringUtils.isEmpty(userAgent)) {
                // Applied both to the shared HTTP client used by report uploads and to
                // DataSavingReporter, which sends the tracking URLs.
                HttpClientHolder.getClient().setCommonHeader("User-Agent", userAgent);
                DataSavingReporter.setAuth("User-Agent", userAgent);
            }
        }
        /*注册新apk安装的监听器*/
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        // A receiver registered without a handler runs on the main thread, so onInstallComplete's
        // store lookups and notification happen there.
        registerReceiver(mInstallPackageReceiver, intentFilter);
        /*将base64编码的通知图标解码为Bitmap图像*/
        byte[] iconBytes = EncodingUtils.decodeBase64(NOTIFICATION_SMALL_ICON);
        // Decoded once and reused for every notification; createNotificationBuilder reads it on
        // API 23 and up, so it must be set before the first notification is built.
        mNotificationSmallIcon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        /*设置MD5校验的后置处理回调*/
        setValidatorCallback(new IDMDownloaderValidatorCallback() {
            // Called when validation fails; the file path comes from the static map filled in
            // Md5FileValidator.validateFile for the same session, and is null if no path was
            // recorded for it.
            @Override
            public void onValidateFailed(String sessionKey, String taskKey) {
                /*进行校验失败的处理内容*/
                DamDownloadTaskModel taskModel = ApkUtils.loadTaskModel(taskKey);
                String filePath = Md5FileValidator.filePathBySession.get(sessionKey);
                downloadApkDownloadInvalidAction(taskModel, filePath);
            }

            // Each download gets a fresh pair of validators bound to its own session and task
            // keys.
            @Override
            public void onValidatorBuild(String sessionKey, String taskKey, ArrayList<IDMDownloaderValidator> validators) {
                /*添加md5文件校验器*/
                Md5FileValidator md5FileValidator = new Md5FileValidator(sessionKey, taskKey);
                validators.add(md5FileValidator);
                /*进行下载文件连通性检测器*/
                DownloadConnectionValidator connectionValidator = new DownloadConnectionValidator(sessionKey, taskKey);
                validators.add(connectionValidator);
            }
        });
        /*成功启动服务完成*/
        Logger.info("下载服务启动 " + getPackageName());
    }

    /**
     * 监听应用安装事件的广播接收器
     */
    private BroadcastReceiver mInstallPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String intentAction = data.getAction();
            // The package name is the scheme-specific part of the package URI, e.g.
            // "package:com.example.app" gives "com.example.app".
            String packageName = data.getData().getSchemeSpecificPart();
            onInstallComplete(intentAction, packageName);
        }
    };

/*事件域相关进行的处理*/

    /**
     * 事件1: 发送数据
     * 描述: 下载服务收到了一个新的下载模型, 进行上报
     */
    @Override
    public void addTask(String sessionKey, String taskKey, boolean isDupCancel, String dupPath) {
        // super runs first; the request report then follows for every added task, whatever
        // isDupCancel and dupPath are.
        super.addTask(sessionKey, taskKey, isDupCancel, dupPath);
        /*事件1描述: 请求下载事件*/
        DamDownloadTaskModel taskModel = ApkUtils.loadTaskModel(taskKey);
        downloadApkDownloadRequestAction(taskModel);
    }

    /**
     * 事件2: 下载请求
     * 描述: 发起下载请求
     *
     * @param taskModel 任务模型
     */
    private void downloadApkDownloadRequestAction(DamDownloadTaskModel taskModel) {
        // A null model means the task key was empty or could not be parsed into a model; nothing
        // is reported, only logged.
        if (taskModel != null) {
            /*构建apk下载模型*/
            if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
                Logger.info("事件:请求下载" + "-" + taskModel.url + "-" + taskModel.slotid);
            }
            try {
                /*在正常情况下进行数据空间的约束*/
                DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                // Every action is stamped with the current time formatted by
                // Constants.DATE_TIME_MILLIS.
                actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                actionBuilder.setAdid(taskModel.adid);
                /*设置下载动作*/
                actionBuilder.setType(DamModels.DownloadActionType.DN_DOWNLOAD);
                // At request time size and package are not known yet, so progress and total are
                // zero and package and version are empty.
                actionBuilder.setProgress(0.0f);
                actionBuilder.setTotalbytes(0);
                actionBuilder.setSession(taskModel.session);
                actionBuilder.setSlotid(taskModel.slotid);
                actionBuilder.setPackage("");
                actionBuilder.setVersion("");
                actionBuilder.setUrl(taskModel.url);
                /*上报下载事件*/
                reportAction(actionBuilder);
            } catch (Exception e) {
                // A failure while building or saving is logged and does not stop the tracking URLs
                // below from being sent.
                e.printStackTrace();
            }
            /*进行运营侧的监测后置*/
            if (taskModel.downloadBeginTrackingUrls != null && taskModel.downloadBeginTrackingUrls.length > 0) {
                // Each download-begin tracking URL goes to DataSavingReporter one by one, whether
                // or not the action was recorded.
                for (String url : taskModel.downloadBeginTrackingUrls) {
                    DataSavingReporter.sendDataSavingRequest(url);
                }
            }
        } else {
            Logger.info("Report download action[DOWNLOAD REQUEST] failed with invalid parameter");
        }
    }

    /**
     * 事件3: 请求安装
     * 描述: 已经成功完成下载, 尝试进行安装
     *
     * @param taskModel 任务模型
     * @param filePath  文件路径
     * @param fileSize  文件大小
     */
    private void downloadApkInstallRequestAction(DamDownloadTaskModel taskModel, String filePath, long fileSize) {
        // Requires both a path and a model; package and version are read from the APK, so the
        // report names what is being installed.
        if (!StringUtils.isEmpty(filePath) && taskModel != null) {
            String pkgName = ApkUtils.getApkPackageName(this, filePath);
            String pkgVersion = ApkUtils.getApkVersionName(this, filePath);
            if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
                Logger.info("事件:请求安装" + "-" + pkgName + "-" + pkgVersion);
            }
            try {
                /*在正常情况下进行数据空间的约束*/
                DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                actionBuilder.setAdid(taskModel.adid);
                /*设置下载动作*/
                actionBuilder.setType(DamModels.DownloadActionType.DN_INSTALL);
                actionBuilder.setProgress(1.0f);
                // The total size is narrowed to int for the action's totalbytes field.
                actionBuilder.setTotalbytes((int) fileSize);
                actionBuilder.setSession(taskModel.session);
                actionBuilder.setSlotid(taskModel.slotid);
                // A null package becomes an empty string; the version is passed on exactly as
                // read.
                actionBuilder.setPackage(pkgName == null ? "" : pkgName);
                actionBuilder.setVersion(pkgVersion);
                actionBuilder.setUrl(taskModel.url);
                /*上报下载事件*/
                reportAction(actionBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            /*进行运营侧的监测后置*/
            if (taskModel.installBeginTrackingUrls != null && taskModel.installBeginTrackingUrls.length > 0) {
                // Install-begin tracking URLs fire once per install request, which happens in both
                // onCompleted and onFileExist.
                for (String url : taskModel.installBeginTrackingUrls) {
                    DataSavingReporter.sendDataSavingRequest(url);
                }
            }
        } else {
            Logger.info("Report download action[INSTALL REQUEST] failed with invalid parameter");
        }
    }

    /**
     * 事件4: 安装完成
     * 描述: SDK收到了安装完成广播
     *
     * @param event     事件信息
     * @param packageId 包id
     */
    private void downloadApkInstallCompleteAction(InstallEventType event, String packageId, DamDownloadTaskModel taskModel) {
        // Only the package name is required; the model may be null, in which case only the
        // tracking step is skipped.
        if (!StringUtils.isEmpty(packageId)) {
            /*信息可以上报*/
            if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
                Logger.info("事件:安装完成" + "-" + packageId);
            }
            try {
                /*在正常情况下进行数据空间的约束*/
                DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                // The broadcast carries no task data, so adid, session, slot and URL are sent
                // empty and the package name alone ties this action to the earlier install
                // request.
                actionBuilder.setAdid("");
                /*设置下载动作*/
                actionBuilder.setType(DamModels.DownloadActionType.DN_INSTALL_COMPLETE);
                actionBuilder.setProgress(1.0f);
                actionBuilder.setTotalbytes(0);
                actionBuilder.setSession("");
                actionBuilder.setSlotid("");
                actionBuilder.setPackage(packageId == null ? "" : packageId);
                actionBuilder.setVersion("");
                actionBuilder.setUrl("");
                /*上报下载事件*/
                reportAction(actionBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            /*进行运营侧的监测后置*/
            if (taskModel != null && taskModel.installCompleteTrackingUrls != null && taskModel.installCompleteTrackingUrls.length > 0) {
                // These tracking URLs come from the model found through the install mark.
                for (String url : taskModel.installCompleteTrackingUrls) {
                    DataSavingReporter.sendDataSavingRequest(url);
                }
            }
        } else {
            Logger.info("Report download action[INSTALL COMPLETE] failed with invalid parameter");
        }
    }

    /**
     * 事件5: 下载开始
     * 描述: 收到了onConnected回调. 或者已经获取到了成功的fileSize预处理
     *
     * @param taskModel 任务模型与上报信息定义
     * @param fileSize  文件长度信息
     */
    private void downloadApkDownloadStartAction(DamDownloadTaskModel taskModel, long fileSize) {
        // A total of 0 or less, meaning the length is unknown, skips the start report and only
        // logs.
        if (taskModel != null && fileSize > 0) {
            if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
                Logger.info("事件:开始下载" + "-" + taskModel.url + "-" + taskModel.slotid + "-" + fileSize + "bytes");
            }
            try {
                /*在正常情况下进行数据空间的约束*/
                DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                actionBuilder.setAdid(taskModel.adid);
                /*设置下载开始信息*/
                actionBuilder.setType(DamModels.DownloadActionType.DN_START);
                actionBuilder.setProgress(0.0f);
                actionBuilder.setTotalbytes((int) fileSize);
                actionBuilder.setSession(taskModel.session);
                actionBuilder.setSlotid(taskModel.slotid);
                actionBuilder.setPackage("");
                actionBuilder.setVersion("");
                actionBuilder.setUrl(taskModel.url);
                /*上报下载事件*/
                reportAction(actionBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.info("Report download action[DOWNLOAD START] failed with invalid parameter");
        }
    }

    /**
     * 事件6: 下载失败
     * 描述: 在on error中进行后置
     *
     * @param taskModel  任务配置与上报信息定义
     * @param fileSize   文件大小
     * @param downloaded 已经下载的文件大小
     */
    private void downloadApkDownloadFailedAction(DownloadErrorKind errorKind, DamDownloadTaskModel taskModel, long fileSize, long downloaded) {
        // Failure is reported even when fileSize is unknown, unlike the start and progress
        // reports.
        if (taskModel != null) {
            if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
                Logger.info("事件:下载失败" + "-" + taskModel.url + "-" + taskModel.slotid + "-" + fileSize + "bytes");
            }
            /*整理error信息*/
            float progress = 0.0f;
            if (fileSize > 0) {
                // Fraction of the file received, e.g. 2,500,000 of 10,000,000 bytes gives 0.25;
                // with fileSize 0 the fraction stays 0.0 and no division happens.
                progress = (float) downloaded / (float) fileSize;
            }
            /*设置更加具体的描述信息*/
            DamModels.DownloadErrorType errType = DamModels.DownloadErrorType.DN_UNKNOWN;
            // Maps the local kind to the action's error type; UnKnown and any other value fall to
            // DN_UNKNOWN.
            if (errorKind == DownloadErrorKind.Network) {
                errType = DamModels.DownloadErrorType.DN_NETWORK;
            } else if (errorKind == DownloadErrorKind.IO) {
                errType = DamModels.DownloadErrorType.DN_IO;
            } else{
                errType = DamModels.DownloadErrorType.DN_UNKNOWN;
            }
            try {
                /*在正常情况下进行数据空间的约束*/
                DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                actionBuilder.setAdid(taskModel.adid);
                /*设置下载监测动作*/
                actionBuilder.setType(DamModels.DownloadActionType.DN_FAILED);
                actionBuilder.setProgress(progress);
                actionBuilder.setTotalbytes((int) fileSize);
                actionBuilder.setSession(taskModel.session);
                actionBuilder.setSlotid(taskModel.slotid);
                actionBuilder.setPackage("");
                actionBuilder.setVersion("");
                actionBuilder.setError(errType);
                actionBuilder.setUrl(taskModel.url);
                /*上报下载事件*/
                reportAction(actionBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.info("Report download action[DOWNLOAD ERROR] failed with invalid parameter");
        }
    }

    /**
     * 事件7: 下载无效文件
     * 描述: 在md5文件检测回调中, 发送源上报信息
     *
     * @param taskModel 任务模型与上报信息定义
     * @param filePath  异常文件路径
     */
    private void downloadApkDownloadInvalidAction(DamDownloadTaskModel taskModel, String filePath) {
        // There is no path check here: a null path gives null package and version and a size of 0,
        // and a null model is dropped without a log.
        if (taskModel != null) {
            String pkgId = ApkUtils.getApkPackageName(this, filePath);
            String pkgVer = ApkUtils.getApkVersionName(this, filePath);
            long fileSize = ApkUtils.getFileSize(this, filePath);
            try {
                /*在正常情况下进行数据空间的约束*/
                DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                actionBuilder.setAdid(taskModel.adid);
                /*下载非法文件检测行为*/
                actionBuilder.setType(DamModels.DownloadActionType.DN_FILE_INVALID);
                // Progress is 1.0 because validation runs on a file that has finished downloading.
                actionBuilder.setProgress(1.0f);
                actionBuilder.setTotalbytes((int) fileSize);
                actionBuilder.setSession(taskModel.session);
                actionBuilder.setSlotid(taskModel.slotid);
                actionBuilder.setPackage(pkgId == null ? "" : pkgId);
                actionBuilder.setVersion(pkgVer);
                actionBuilder.setUrl(taskModel.url);
                /*上报下载事件*/
                reportAction(actionBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Coarse error classes that onError picks from DMDownloaderError.mType.
     */
    private enum DownloadErrorKind {
        Network,
        IO,
        UnKnown,
    }

    /**
     * 事件8: 正在下载
     * 描述: 在onProgess中进行后置处理
     *
     * @param taskModel  任务配置与上报信息定义
     * @param fileSize   文件大小
     * @param downloaded 已经下载的文件大小
     */
    private void downloadApkDownloadProgressAction(DamDownloadTaskModel taskModel, long fileSize, long downloaded) {
        // A zero or negative total, or nothing downloaded yet, skips the report; otherwise
        // progress is the downloaded fraction of the total.
        if (taskModel != null && fileSize > 0 && downloaded > 0) {
            /*信息可以上报*/
            float progress = (float) downloaded / (float) fileSize;
            /*判断当前上报逻辑是否需要上报*/
            ProgressReportState reportState = mProgressReportHistory.get(taskModel.session);
            // State is kept per session in mProgressReportHistory and starts with reportedProgress
            // 0.0.
            if (reportState == null) {
                reportState = new ProgressReportState(taskModel.session);
                mProgressReportHistory.put(taskModel.session, reportState);
            }
            /*判断有没有超出历史记录表*/
            if (progress >= (reportState.reportedProgress + 0.20f)) {
                // A report goes out only after progress rises by at least 0.20 since the last one.
                // Example: from 0.0, 0.15 is skipped, 0.25 is sent and stored, the next needs
                // 0.45, so 0.40 is skipped and 0.46 is sent. The value is stored before building,
                // so a failed build still moves the threshold.
                reportState.reportedProgress = progress;
                try {
                    /*在正常情况下进行数据空间的约束*/
                    DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                    actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                    actionBuilder.setAdid(taskModel.adid);
                    /*下载中事件上报操作*/
                    actionBuilder.setType(DamModels.DownloadActionType.DN_ONGOING);
                    actionBuilder.setProgress(progress);
                    actionBuilder.setTotalbytes((int) fileSize);
                    actionBuilder.setSession(taskModel.session);
                    actionBuilder.setSlotid(taskModel.slotid);
                    actionBuilder.setPackage("");
                    actionBuilder.setVersion("");
                    actionBuilder.setUrl(taskModel.url);
                    /*上报下载事件*/
                    reportAction(actionBuilder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Callers reach this only through onProgress's time gate, so checks here run at most
            // once per gate interval.
            Logger.info("Report download action[DOWNLOAD ONGOING] failed with invalid parameter");
        }
    }

    /**
     * 事件9: 下载已经存在
     * 描述: 在onFileExist中进行后置处理
     *
     * @param taskModel 任务模型与上报信息定义
     * @param filePath  文件路径
     * @param fileSize  文件大小
     */
    private void downloadApkDownloadExistAction(DamDownloadTaskModel taskModel, long fileSize, long downloaded, String filePath) {
        // Same guards as the completed report: a model, a positive size and downloaded count, and
        // a path.
        if (taskModel != null && fileSize > 0 && downloaded > 0 && !StringUtils.isEmpty(filePath)) {
            /*信息可以上报*/
            if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
                Logger.info("事件:下载已存在" + "-" + taskModel.url + "-" + taskModel.slotid + "-" + fileSize + "bytes");
            }
            // Package and version come from the APK already on disk, as in
            // downloadApkDownloadCompletedAction.
            String pkgId = ApkUtils.getApkPackageName(this, filePath);
            String pkgVer = ApkUtils.getApkVersionName(this, filePath);
            try {
                /*在正常情况下进行数据空间的约束*/
                DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                actionBuilder.setAdid(taskModel.adid);
                /*下载已经存在事件上报操作*/
                actionBuilder.setType(DamModels.DownloadActionType.DN_EXIST);
                actionBuilder.setProgress(1.0f);
                actionBuilder.setTotalbytes((int) fileSize);
                actionBuilder.setSession(taskModel.session);
                actionBuilder.setSlotid(taskModel.slotid);
                actionBuilder.setPackage(pkgId == null ? "" : pkgId);
                actionBuilder.setVersion(pkgVer);
                actionBuilder.setUrl(taskModel.url);
                /*上报下载事件*/
                reportAction(actionBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            /*进行运营侧的监测后置*/
            if (taskModel.downloadCompleteTrackingUrls != null && taskModel.downloadCompleteTrackingUrls.length > 0) {
                // An existing file sends the same download-complete tracking URLs as a download
                // that has just finished.
                for (String url : taskModel.downloadCompleteTrackingUrls) {
                    DataSavingReporter.sendDataSavingRequest(url);
                }
            }
        } else {
            Logger.info("Report download action[DOWNLOAD EXIST] failed with invalid parameter");
        }
    }

    /**
     * 事件10: 下载完成
     * 描述: 在onComplete中获取已经下载的文件路径, 进行apk信息的提取
     *
     * @param taskModel  任务模型下载的模型
     * @param fileSize   文件大小
     * @param downloaded 已经下载的文件大小
     * @param filePath   文件路径
     */
    private void downloadApkDownloadCompletedAction(DamDownloadTaskModel taskModel, long fileSize, long downloaded, String filePath) {
        // onCompleted passes fileSize as both total and downloaded, so the checks come down to a
        // model, a positive size and a non-empty path.
        if (taskModel != null && fileSize > 0 && downloaded > 0 && !StringUtils.isEmpty(filePath)) {
            /*信息可以上报*/
            if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
                Logger.info("事件:下载完成" + "-" + taskModel.url + "-" + taskModel.slotid + "-" + fileSize + "bytes");
            }
            String pkgId = ApkUtils.getApkPackageName(this, filePath);
            String pkgVer = ApkUtils.getApkVersionName(this, filePath);
            try {
                /*在正常情况下进行数据空间的约束*/
                DamModels.DownloadAction.Builder actionBuilder = DamModels.DownloadAction.newBuilder();
                actionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
                actionBuilder.setAdid(taskModel.adid);
                /*下载完成事件上报操作*/
                actionBuilder.setType(DamModels.DownloadActionType.DN_SUCCESS);
                // Progress is fixed at 1.0 for a completed file.
                actionBuilder.setProgress(1.0f);
                actionBuilder.setTotalbytes((int) fileSize);
                actionBuilder.setSession(taskModel.session);
                actionBuilder.setSlotid(taskModel.slotid);
                actionBuilder.setPackage(pkgId == null ? "" : pkgId);
                actionBuilder.setVersion(pkgVer);
                actionBuilder.setUrl(taskModel.url);
                /*上报下载事件*/
                reportAction(actionBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            /*进行运营侧的监测后置*/
            if (taskModel.downloadCompleteTrackingUrls != null && taskModel.downloadCompleteTrackingUrls.length > 0) {
                // Each download-complete tracking URL goes through DataSavingReporter.
                for (String url : taskModel.downloadCompleteTrackingUrls) {
                    DataSavingReporter.sendDataSavingRequest(url);
                }
            }
        } else {
            Logger.info("Report download action[DOWNLOAD COMPLETE] failed with invalid parameter");
        }
    }

/*文件下载模型支持*/
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Logs the bind and returns the library service's binder.
        Logger.info("下载服务绑定 " + this.getPackageName());
        return super.onBind(intent);
    }

    @Override
    public void onConnected(String sessionKey, String taskKey, long totalLen) {
        // After super, the start report is tried; it is dropped when totalLen is not positive.
        super.onConnected(sessionKey, taskKey, totalLen);

        /*设置任务*/
        DamDownloadTaskModel taskModel = ApkUtils.loadTaskModel(taskKey);
        /*收到connected即上报下载开始动作*/
        downloadApkDownloadStartAction(taskModel, totalLen);

        /*获取当前的notificationid处理*/
        int id = Math.abs((int) ApkUtils.crc32Hash(sessionKey));
        /*获取到了sessionkey后, 根据相关数据, 进行信息的显示处理*/
        Notification.Builder builder = ApkUtils.createNotificationBuilder(this, mNotificationSmallIcon);
        /*设置滚动条状态为等待中*/
        builder.setContentText("正在等待下载...");
        /*设置进度的更新通知*/
        builder.setProgress(0, 0, true);
        /*DEBUG: 显示session信息*/
        if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
            // Debug mode swaps the title for the session key, so concurrent downloads can be told
            // apart.
            builder.setContentTitle("应用下载: " + sessionKey);
            Logger.info("下载器: onConnected" + "-" + sessionKey);
        }
        // Indeterminate bar under the session's id; FLAG_AUTO_CANCEL lets a tap dismiss it.
        ApkUtils.notifyNotification(this, builder, id, Notification.FLAG_AUTO_CANCEL);
    }

    /**
     * Shows the same waiting notice as onConnected under the same id, with no report.
     */
    @Override
    public void onPending(String sessionKey, String taskKey) {
        super.onPending(sessionKey, taskKey);
        /*获取当前的notificationid处理*/
        int id = Math.abs((int) ApkUtils.crc32Hash(sessionKey));
        /*获取到了sessionkey后, 根据相关数据, 进行信息的显示处理*/
        Notification.Builder builder = ApkUtils.createNotificationBuilder(this, mNotificationSmallIcon);
        /*设置滚动条状态为等待中*/
        builder.setContentText("正在等待下载...");
        /*设置进度的更新通知*/
        builder.setProgress(0, 0, true);
        /*DEBUG: 显示session信息*/
        if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
            builder.setContentTitle("应用下载: " + sessionKey);
            Logger.info("下载器: onPending" + "-" + sessionKey);
        }
        ApkUtils.notifyNotification(this, builder, id, Notification.FLAG_AUTO_CANCEL);
    }

    /**
     * The same waiting notice again for the start callback; only the debug log text differs.
     */
    @Override
    public void onStart(String sessionKey, String taskKey) {
        super.onStart(sessionKey, taskKey);
        /*获取当前的notificationid处理*/
        int id = Math.abs((int) ApkUtils.crc32Hash(sessionKey));
        /*获取到了sessionkey后, 根据相关数据, 进行信息的显示处理*/
        Notification.Builder builder = ApkUtils.createNotificationBuilder(this, mNotificationSmallIcon);
        /*设置滚动条状态为等待中*/
        builder.setContentText("正在等待下载...");
        /*设置进度的更新通知*/
        builder.setProgress(0, 0, true);
        /*DEBUG: 显示session信息*/
        if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
            builder.setContentTitle("应用下载: " + sessionKey);
            Logger.info("下载器: onStart" + "-" + sessionKey);
        }
        ApkUtils.notifyNotification(this, builder, id, Notification.FLAG_AUTO_CANCEL);
    }

    /**
     * Minimum gap in milliseconds between handled onProgress callbacks.
     */
    private static final long POST_PROGRESS_TIME_STRIDE = 500;

    @Override
    public void onProgress(String sessionKey, String taskKey, long downloadedLen, long totalLen) {
        super.onProgress(sessionKey, taskKey, downloadedLen, totalLen);

        /*判断时限是不是已经很久了, 没有很久就阻止通知更新*/
        long postTimestampMark = System.currentTimeMillis();
        // The mark is one field for the whole service, so with two downloads running a callback
        // from one can hold back the other's. Example: with mark 1000, callbacks at 1300 and 1600
        // from any sessions: 1300 is dropped (300 is not over 500), 1600 is handled (600 is) and
        // becomes the new mark. Dropped callbacks update neither the notification nor the report.
        if ((postTimestampMark - mPostProgressTimeMark) > POST_PROGRESS_TIME_STRIDE) {
            /*进行处理*/
            mPostProgressTimeMark = postTimestampMark;

            Logger.info("下载进行中 " + sessionKey + " downloadedLen");
            /*计算进度数字*/
            int percent = totalLen > 0 ? (int) ((downloadedLen * 100) / (totalLen)) : 0;
            /*获取到了sessionkey后, 根据相关数据, 进行信息的显示处理*/
            int id = Math.abs((int) ApkUtils.crc32Hash(sessionKey));
            // Percent is whole and rounded down, e.g. 3,456,789 of 10,000,000 bytes gives 34; an
            // unknown total gives 0.
            Notification.Builder builder = ApkUtils.createNotificationBuilder(this, mNotificationSmallIcon);
            builder.setContentText("当前进度: " + percent + "%");
            /*设置进度的更新通知*/
            builder.setProgress(100, percent, false);
            /*DEBUG: 显示session信息*/
            if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
                builder.setContentTitle("应用下载: " + sessionKey);
            }
            // ONGOING_EVENT and NO_CLEAR keep the progress notice from being swiped away; the next
            // notice under the same id, error or completion, replaces it with its own flags.
            ApkUtils.notifyNotification(this, builder, id, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
            /*下载的后置上报动作*/
            downloadApkDownloadProgressAction(ApkUtils.loadTaskModel(taskKey), totalLen, downloadedLen);
        }
    }

    @Override
    public void onPaused(String sessionKey, String taskKey, long downloadedLen, long totalLen) {
        // Removes the session's notification; no action is recorded for a pause.
        super.onPaused(sessionKey, taskKey, downloadedLen, totalLen);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Math.abs((int) ApkUtils.crc32Hash(sessionKey)));
    }

    @Override
    public void onCancelled(String sessionKey, String taskKey, long downloadedLen, long totalLen) {
        // Same for a cancel: the notice is removed and no action is recorded.
        super.onCancelled(sessionKey, taskKey, downloadedLen, totalLen);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Math.abs((int) ApkUtils.crc32Hash(sessionKey)));
    }

    @Override
    public void onError(String sessionKey, String taskKey, DMDownloaderError err, long downloadedLen, long totalLen) {
        super.onError(sessionKey, taskKey, err, downloadedLen, totalLen);
        /*网络下载出错, 需要进行出错上报*/
        Logger.info("下下载失败 " + sessionKey + " " + err.mMsg);
        /*获取到了sessionkey后, 根据相关数据, 进行信息的显示处理*/
        int id = Math.abs((int) ApkUtils.crc32Hash(sessionKey));
        /*计算进度数字*/
        int percent = 0;
        // Percent is rounded down as in onProgress; with an unknown total the bar shows 0.
        if (totalLen > 0) {
            percent = (int) ((100 * downloadedLen) / totalLen);
        }
        /*设置下载出错的通知*/
        Notification.Builder builder = ApkUtils.createNotificationBuilder(this, mNotificationSmallIcon);
        /*设置状态信息*/
        builder.setContentText("下载失败");
        // The notice text and the report kind are chosen from two separate code lists, so the same
        // code can be shown one way and reported another: 1003 shows the no-network text but is
        // reported as UnKnown, while 1011 is reported as Network but shows the plain failure text.
        if (err.mType == 1002 || err.mType == 1013 || err.mType == 1003 || err.mType == 1005) {
            /*网络出错*/
            builder.setContentText("下载失败, 无可用网络连接");
        } else if (err.mType == 1014) {
            /*存储空间不足*/
            builder.setContentText("下载失败, 存储空间不足...");
        }
        /*设置进度的更新通知*/
        builder.setProgress(100, percent, false);
        /*DEBUG: 显示session信息*/
        if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
            builder.setContentTitle("应用下载: " + sessionKey);
            // Debug mode logs the full error and the byte counts behind the percent shown.
            Logger.info("下载器: onError" + "-" + sessionKey + "-(" + err + ")-" + downloadedLen + "/" + totalLen);
        }
        ApkUtils.notifyNotification(this, builder, id, Notification.FLAG_AUTO_CANCEL);

        /*上报下载失败行为*/
        DamDownloadTaskModel taskModel = ApkUtils.loadTaskModel(taskKey);
        // 1002 and 1013 appear in both network lists; 1012 and 1010 count as IO; every other code,
        // 1014 included, is reported as UnKnown.
        if (err.mType == 1002 || err.mType == 1011 || err.mType == 1009 || err.mType == 1013) {
            /*网络出错*/
            downloadApkDownloadFailedAction(DownloadErrorKind.Network, taskModel, totalLen, downloadedLen);
        } else if (err.mType == 1012 || err.mType == 1010) {
            /*IO出错*/
            downloadApkDownloadFailedAction(DownloadErrorKind.IO, taskModel, totalLen, downloadedLen);
        } else {
            downloadApkDownloadFailedAction(DownloadErrorKind.UnKnown, taskModel, totalLen, downloadedLen);
        }
    }

    @Override
    public void onCompleted(String sessionKey, String taskKey, String filePath, long fileSize) {
        // Order matters: the notice and installer use the file, saveTaskPackage must store the
        // mark before the package broadcast arrives so onInstallComplete recognizes it, and the
        // completed and install-request reports come last.
        super.onCompleted(sessionKey, taskKey, filePath, fileSize);
        Logger.info("文件下载已完成 " + filePath);
        /*文件下载完成后进行安装apk任务*/
        int id = Math.abs((int) ApkUtils.crc32Hash(sessionKey));
        /*获取到了sessionkey后, 根据相关数据, 进行信息的显示处理*/
        Notification.Builder builder = ApkUtils.createNotificationBuilder(this, mNotificationSmallIcon);
        /*设置下载完成提示*/
        builder.setContentText("下载已完成, 点击进行安装");
        /*设置进度的更新通知*/
        builder.setProgress(0, 0, false);
        /*设置点击后点开文件的处理*/
        Intent intent = ApkUtils.buildInstallIntent(this, filePath);
        if (intent != null) {
            // A tap opens the installer again through the same intent used for the immediate
            // launch.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        /*设置带应用名的提示*/
        String label = ApkUtils.getApkLabel(this, filePath);
        if (!StringUtils.isEmpty(label)) {
            // When a label can be read from the APK, it is put in front of the completion text.
            builder.setContentText(label + "下载已完成, 点击进行安装");
        }
        /*DEBUG: 显示session信息*/
        if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
            builder.setContentTitle("应用下载: " + sessionKey);
            // Debug mode logs the session and the path handed to the installer.
            Logger.info("下载器: onCompleted" + "-" + sessionKey + "-" + filePath);
        }
        /*进行通知显示*/
        ApkUtils.notifyNotification(this, builder, id, Notification.FLAG_AUTO_CANCEL);
        /*进行文件的安装操作*/
        ApkUtils.openApkInstaller(this, filePath);
        /*存储当前的filePath与packageName的对应关系*/
        ApkUtils.saveTaskPackage(this, filePath, taskKey);
        /*读取任务模型*/
        DamDownloadTaskModel taskModel = ApkUtils.loadTaskModel(taskKey);
        /*触发下载完成事件上报*/
        downloadApkDownloadCompletedAction(taskModel, fileSize, fileSize, filePath);
        /*触发安装请求事件上报*/
        downloadApkInstallRequestAction(taskModel, filePath, fileSize);
    }

    @Override
    public void onFileExist(String sessionKey, String taskKey, String filePath, long fileSize) {
        // Same flow as onCompleted for a file already on disk, but reported as DN_EXIST; the
        // install mark and install-request report are still made so the install can be tracked.
        super.onFileExist(sessionKey, taskKey, filePath, fileSize);
        Logger.info("检测到文件已下载 " + filePath);
        /*文件下载完成后进行安装apk任务*/
        int id = Math.abs((int) ApkUtils.crc32Hash(sessionKey));
        /*获取到了sessionkey后, 根据相关数据, 进行信息的显示处理*/
        Notification.Builder builder = ApkUtils.createNotificationBuilder(this, mNotificationSmallIcon);
        /*设置下载完成提示*/
        builder.setContentText("下载已完成, 点击进行安装");
        /*设置进度的更新通知*/
        builder.setProgress(0, 0, false);
        /*设置点击后点开文件的处理*/
        Intent intent = ApkUtils.buildInstallIntent(this, filePath);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        /*设置带应用名的提示*/
        String label = ApkUtils.getApkLabel(this, filePath);
        if (!StringUtils.isEmpty(label)) {
            builder.setContentText(label + "下载已完成, 点击进行安装");
        }
        /*DEBUG: 显示session信息*/
        if (DebugFlags.isBuiltinDownloaderDebugEnabled()) {
            builder.setContentTitle("应用下载: " + sessionKey);
            Logger.info("下载器: onFileExist" + "-" + sessionKey + "-" + filePath);
        }
        /*进行通知显示*/
        ApkUtils.notifyNotification(this, builder, id, Notification.FLAG_AUTO_CANCEL);
        /*进行文件的安装操作*/
        ApkUtils.openApkInstaller(this, filePath);
        /*存储当前的filePath与packageName的对应关系*/
        ApkUtils.saveTaskPackage(this, filePath, taskKey);
        /*进行下载完成的上报*/
        DamDownloadTaskModel model = ApkUtils.loadTaskModel(taskKey);
        // fileSize is passed as both total and downloaded, so a positive size and a path are
        // enough to pass the guard.
        downloadApkDownloadExistAction(model, fileSize, fileSize, filePath);
        /*文件已存在的情况下, 普通的下载请求事件也需要相应的上报*/
        downloadApkInstallRequestAction(model, filePath, fileSize);
    }

    /**
     * 进行下载请求事件有效性的数据上报处理
     */
    private void reportAction(DamModels.DownloadAction.Builder builder) {
        // If building fails, the failure is logged and the action is dropped; nothing is stored.
        DamModels.DownloadAction action = null;
        try {
            action = builder.build();
        } catch (Exception e) {
            Logger.info("The new generation downloader make dn report FAILED when build parameters");
            return;
        }

        /*存储事件*/
        DNEvent dnEvent = DNEvent.createEvent(action.toByteArray());
        // The event is saved before the upload is scheduled, so it survives a failed or skipped
        // upload and is sent by a later drain.
        LocalStore.getInstance().saveDnEvent(dnEvent);

        /*准备启动上报*/
        mReportingThreadPool.execute(new Runnable() {
            // Each call queues one drain; a drain that finds nothing left, because an earlier one
            // already sent the events, just logs and returns.
            @Override
            public void run() {
                /*合并数据并上报*/
                doReportActionInQueueIfNeeded();
            }
        });
    }

    /**
     * Returns null unless LocalStore, a non-empty app key and a token are all present; the caller
     * then stops, and the stored events wait for a later drain.
     */
    private DamModels.UserActionReport.Builder createActionReportBuild() {
        /*进行报文内容的填充*/
        LocalStore localStore = LocalStore.getInstance();
        if (localStore == null) {
            Logger.error("The new generation downloader createActionReportBuild FAILED with null database instance ");
            return null;
        }
        String appKey = localStore.getAppKeyString();
        Token damToken = localStore.getToken();
        if (StringUtils.isEmpty(appKey)) {
            Logger.error("The new generation downloader createActionReportBuild FAILED with empty cached appkey ");
            return null;
        }
        if (damToken == null) {
            Logger.error("The new generation downloader createActionReportBuild FAILED with null cached token ");
            return null;
        }
        /*填写行为上报的表头*/
        DamModels.UserActionReport.Builder actionBuilder = DamModels.UserActionReport.newBuilder();
        // Header fields: a fixed "1.8" value, the app key, and the damid and token id read from
        // the cached token, with null ids sent as empty strings.
        actionBuilder.setPversion("1.8");
        actionBuilder.setAppid(appKey);
        String damid = damToken.getDamidFromAddamToken();
        actionBuilder.setDamid(damid == null ? "" : damid);
        String token = damToken.getTokenidFromAddamToken();
        actionBuilder.setToken(token == null ? "" : token);
        return actionBuilder;
    }

    /**
     * Runs only on the reporting pool's single thread, so drains never overlap.
     */
    private void doReportActionInQueueIfNeeded() {
        /*进行报文内容的填充*/
        DamModels.UserActionReport.Builder actionBuilder = createActionReportBuild();
        if (actionBuilder == null) {
            return;
        }

        /*获取当前允许的下载事件*/
        List<DNEvent> dnEvents = LocalStore.getInstance().getDnEvents(50);
        // With no stored events there is nothing to post.
        if (dnEvents.size() == 0) {
            Logger.info("The new generation downloader do not report with zero events!");
            return;
        }

        /*报文继续填充, 直接进行数据的反序列化*/
        for (DNEvent event : dnEvents) {
            // Events whose stored bytes yield no action are left out of the report, but they stay
            // in dnEvents and are deleted with the batch after a successful post.
            DamModels.DownloadAction action = event.eventAction();
            if (action != null) {
                actionBuilder.addDnActions(action);
            }
        }

        /*构建报文*/
        DamModels.UserActionReport report = actionBuilder.build();
        if (report == null || report.toByteArray() == null) {
            Logger.info("The new generation downloader cannot make dn report with an EMPTY report message!");
            return;
        }

        /*进行报文数据的上报*/
        HttpClient.Request2 response = HttpClientHolder.getClient().postSync(EndpointUrls.getAdEventUrl(), report.toByteArray());
        // postSync blocks the reporting thread, not the download callbacks. Only the fetched batch
        // is deleted on success, so events saved during the post stay for the next drain; on
        // failure all remain stored and are retried when the next action triggers a drain.
        if (response.success && response.error == null) {
            /*上报成功后删除已上报的事件*/
            LocalStore.getInstance().deleteDnEvents(dnEvents);
            Logger.info("The new generation downloader success report download action: \n" + report.toString());
        } else {
            Logger.info("The new generation downloader make dn report FAILED!");
        }
    }

    /*进度上报的状态与类型定义*/
    private class ProgressReportState {
        /**
         * Highest progress fraction already reported for this session; starts at 0.0.
         */
        float reportedProgress;
        String session;

        ProgressReportState(String session) {
            this.session = session;
        }
    }
}
