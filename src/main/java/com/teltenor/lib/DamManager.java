package com.teltenor.lib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.util.Log;

import com.teltenor.dam.ad.core.AdInfoDisplayer;
import com.teltenor.dam.ad.download.DownloadConfirmer;
import com.teltenor.dam.device.AppInfoHolder;
import com.teltenor.dam.device.DamDeviceBuilder;
import com.teltenor.dam.device.DeviceAppInfo;
import com.teltenor.dam.device.DeviceInfo;
import com.teltenor.dam.device.ForegroundMonitor;
import com.teltenor.dam.device.InstalledAppsReporter;
import com.teltenor.dam.device.LocalStore;
import com.teltenor.dam.device.SessionTracker;
import com.teltenor.dam.device.TokenManager;
import com.teltenor.dam.layout.cache.LayoutCache;
import com.teltenor.dam.config.CloudConfigLoader;
import com.teltenor.dam.config.DebugFlags;
import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.download.DataSavingReporter;
import com.teltenor.dam.download.HttpClientHolder;
import com.teltenor.dam.download.HttpRequester;
import com.teltenor.dam.external.DamDownloadService;
import com.teltenor.dam.models.store.AppInfo;
import com.teltenor.dam.models.store.InstAppList;
import com.teltenor.device.AppContext;
import com.teltenor.device.DeviceUtils;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.UrlUtils;
import com.teltenor.device.VmDetector;
import com.teltenor.device.ViewUtils;
import com.teltenor.device.image.cache.disk.impl.DiskCache;
import com.teltenor.device.image.core.ImageLoader2;
import com.teltenor.device.image.core.ImageLoaderConfig;
import com.teltenor.device.image.core.assist.QueueProcessingType;
import com.teltenor.device.image.core.download.TimeoutImageDownloader;
import com.teltenor.http.HttpClient;

import java.util.HashMap;

/**
 * 控制单元，SDK集成者只需通过此单元初始化SDK。
 *
 */
public class DamManager {

    /**
     * SDK初始化回调
     *
     */
    public interface Callback {

        /**
         * @param initResult 是否初始化成功
         */
        void initialized(boolean initResult);
    }

    /**
     * Holds the session tracker across repeated initialize() calls; created lazily by manager().
     */
    private static DamManager shareManager;
    private ForegroundMonitor mAppLifeCycleObserver;
    private SessionTracker mEventTracker;

    private DamManager() {}

    public static String getSDKVersionName() {
        return "1.8.1";
    }

    /**
     * Parses the body as a protobuf AppInfo and persists it through LocalStore. It is called only
     * for a successful response with a non-null body.
     */
    private static void handleAppInfoResponse(byte[] body) {
        AppInfo app = AppInfo.fromProtoBufBytes(body);
        LocalStore.getInstance().saveAppInfo(app);
    }

    /**
     * 初始化广告联盟SDK
     *
     * @param callback 初始化完成后回调
     */
    public static void initialize(final Callback callback) {
        // AppContext.appContext is set in start(), so calling initialize() before start() ends
        // here silently.
        if (AppContext.appContext == null) {
            Log.w("ThinkLib", "Ignore initialize SDK without an valid application context!");
            return ;
        }
        if (!DeviceUtils.isMainProcess(AppContext.appContext)) {
            Log.w("ThinkLib", "Ignore initialize SDK when not in main process!");
            return ;
        }
        // This flag stays false until startSelfCheck() runs as the last step of start().
        if (!sSelfCheckPassed) {
            Log.w("ThinkLib", "Initialize SDK failed! Configuration ERROR!");
            if (callback != null) {
                callback.initialized(false);
            }
            return;
        }


        // 初始化下载器
        long startTime = System.currentTimeMillis();
        String downloadRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/addam/download";
        DownloadConfirmer.init(AppContext.appContext);
        DownloadConfirmer.setChannel(downloadRoot);
        Logger.info("初始化耗时: ADDAM_INIT_DOWNLOADER " + (System.currentTimeMillis() - startTime));

        // 获取应用详情
        loadAppInfoFromCloud(AppInfoHolder.getAppInfo().getAppId());

        // 刷新Token接口
        final long refreshStartTime = System.currentTimeMillis();
        TokenManager.refreshToken(AppContext.appContext, false, new TokenManager.RefreshCallback() {
            @Override
            public void onRefreshed(final boolean result) {

                Logger.info("初始化耗时: ADDAM_REFRESH_TOKEN " + (System.currentTimeMillis() - refreshStartTime));

                if (result) {
                    // 启动Session跟踪
                    long stepStartTime = System.currentTimeMillis();
                    // initialize() may run more than once, so the previous tracker is stopped to
                    // keep at most one running.
                    if (DamManager.manager().mEventTracker != null) {
                        // 关闭上一次启动的跟踪器
                        DamManager.manager().mEventTracker.stop();
                        DamManager.manager().mEventTracker = null;
                    }
                    // This is an exact class comparison, so a subclass of DeviceAppInfo does not
                    // start a tracker.
                    if (AppInfoHolder.getAppInfo().getClass().equals(DeviceAppInfo.class)) {
                        DamManager.manager().mEventTracker = new SessionTracker(AppContext.appContext, AppInfoHolder.getAppInfo().getAppId());
                        DamManager.manager().mEventTracker.start();
                    }

                    Logger.info("初始化耗时: ADDAM_INIT_EVENT_TRACKER " + (System.currentTimeMillis() - stepStartTime));

                    // 上报应用列表，每天上报一次即可
                    stepStartTime = System.currentTimeMillis();
                    // The report time is saved right after the upload call, whatever its outcome,
                    // because no result is checked here.
                    if (!LocalStore.getInstance().isAppReportedToday()) {
                        // Reads the JSON list cached by start(), which refreshes it at most once a
                        // day.
                        InstAppList apps = InstAppList.fromJsonString(InstAppList.class, LocalStore.getInstance().getInstAppsList());
                        InstalledAppsReporter.uploadInstalledApps(AppContext.appContext, AppInfoHolder.getAppInfo().getAppId(), apps);
                        LocalStore.getInstance().saveAppReportTime(null);
                    }
                    Logger.info("初始化耗时: ADDAM_UPLOAD_APP " + (System.currentTimeMillis() - stepStartTime));
                }
                if (callback != null) {
                    callback.initialized(result);
                }
            }
        });
    }

    /**
     * Failures and empty bodies are ignored, so any previously saved AppInfo stays in LocalStore.
     */
    private static void loadAppInfoFromCloud(String appKey) {
        String url = EndpointUrls.getQuerySlotsUrl();
        HashMap<String, Object> params = new HashMap<>();
        params.put("appkey", appKey);
        url = UrlUtils.appendParams(url, params);

        HttpClientHolder.getClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(HttpClient.Request2 req) {
                if (req.success && (req.responseBody != null)) {
                    handleAppInfoResponse(req.responseBody);
                }
            }
        });
    }


    private static DamManager manager() {
        if (shareManager == null) {
            shareManager = new DamManager();
        }
        return shareManager;
    }

    /**
     * 启动SDK
     * @param application  应用程序
     * @param pubId        广告联盟帐号
     * @param appId        应用标识
     * @param channelTag   推广渠道串，字母格式（0-9 a-Z _）
     */
    public static void start(Application application, String pubId, String appId, String channelTag) {
        // A null or empty tag skips validation and is still stored as the app name.
        if (!StringUtils.isEmpty(channelTag)) {
            if (!StringUtils.matches(channelTag, "^[a-z0-9A-Z_]+$")) {
                throw new IllegalArgumentException(channelTag + "is invalid format, only 0-9 a-Z _ supported");
            }
        }

        // 初始化日志
        new Logger.Config(application).setTag("ThinkLib").setMethodCount(5).setMethodOffset(5);

        // The logger above is configured in every process; everything below runs only in the main
        // process.
        if (!DeviceUtils.isMainProcess(application)) {
            Log.w("ThinkLib", "Ignore start SDK when not in main process!");
            return ;
        }


        long startTime = 0;

        // initialize() checks this field and returns early while it is null.
        AppContext.appContext = application;

        // 应用进入前台时恢复会话跟踪，转入后台时结束
        if (manager().mAppLifeCycleObserver == null) {
            manager().mAppLifeCycleObserver = new ForegroundMonitor(new ForegroundMonitor.Listener() {
                @Override
                public void onForegroundChanged(boolean foreground) {
                    if (manager().mEventTracker != null) {
                        if (foreground) {
                            manager().mEventTracker.start();
                        } else {
                            manager().mEventTracker.stop();
                        }
                    }
                }
            });
            application.registerActivityLifecycleCallbacks(manager().mAppLifeCycleObserver);
        }

        DebugFlags.init(application);
        CloudConfigLoader.init(application);

        // 初始化数据库
        startTime = System.currentTimeMillis();
        LocalStore.initialize(application);
        Logger.info("初始化耗时: ADDAM_INIT_DB " + (System.currentTimeMillis() - startTime));

        // 设置手机来源
        startTime = System.currentTimeMillis();
        DamDeviceBuilder.init(application);
        DamDeviceBuilder.setInstance(new DeviceInfo(application));
        Logger.info("初始化耗时: ADDAM_INIT_DEVICE_SOURCE " + (System.currentTimeMillis() - startTime));

        // 设置应用来源
        startTime = System.currentTimeMillis();
        AppInfoHolder.init(application);
        DeviceAppInfo app = new DeviceAppInfo(application);
        app.setAppId(appId);
        app.setPublisherId(pubId);
        app.setAppName(channelTag);
        AppInfoHolder.setAppInfo(app);
        LocalStore.getInstance().setAppKeyString(appId);
        Logger.info("初始化耗时: ADDAM_INIT_APP_SOURCE " + (System.currentTimeMillis() - startTime));

        // 初始化缓存（内存+磁盘）
        startTime = System.currentTimeMillis();
        ImageLoaderConfig.Builder config = new ImageLoaderConfig.Builder(application);
        config.setThreadPoolSize(4);
        config.setDefaultOptions();

        config.setMemoryCache( new com.teltenor.device.image.cache.memory.impl.MemoryCache() );
        // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache; the memory cache below is 2,097,152
        // bytes.
        config.setDiskCacheSize( 50 * 1024 * 1024 );
        config.setMemoryCacheSize( 2 * 1024 * 1024 );
        config.setDiskCache(new DiskCache());
        // LIFO: the most recently queued image tasks run first.
        config.setTasksProcessingOrder( QueueProcessingType.LIFO );

        config.setDownloader(new TimeoutImageDownloader(application, 5000, 5000));

        config.enableLogging();

        ImageLoader2.getInstance().init(config.build());
        Logger.info("初始化耗时: ADDAM_INIT_IMAGE_CACHE " + (System.currentTimeMillis() - startTime));

        // 设置Agent等Header信息
        startTime = System.currentTimeMillis();
        // The user agent is computed only when the stored value is empty, then reused on later
        // starts. The same header goes to all three HTTP senders.
        String userAgent = LocalStore.getInstance().getWebAgentString();
        if (StringUtils.isEmpty(userAgent)) {
            userAgent = DeviceUtils.getUserAgent(AppContext.appContext);
            LocalStore.getInstance().setWebAgentString(userAgent);
        }
        HttpClientHolder.getClient().setCommonHeader("User-Agent", userAgent);
        HttpRequester.setAuth("User-Agent", userAgent);
        DataSavingReporter.setAuth("User-Agent", userAgent);
        Logger.info("初始化耗时: ADDAM_INIT_NET_HEADER " + (System.currentTimeMillis() - startTime));

        // 更新安装应用列表
        if (!LocalStore.getInstance().isInstAppsUpdatedToday()) {
            InstAppList apps = ViewUtils.getInstalledApps(application);
            LocalStore.getInstance().updateInstalledApps(apps.toJsonString());
        }

        application.sendBroadcast(new Intent("com.addam.layout.native.enable"));
        application.sendBroadcast(new Intent("com.addam.builtin.downloader.enable"));

        Logger.info("SDK find flag 0x" + DeviceUtils.toHexString(VmDetector.getFlags(application)));

        CloudConfigLoader.loadConfig();

        // Layout
        LayoutCache.getInstance().registerDefaults();
        LayoutCache.getInstance().loadLayouts(application);

        // Must stay last: it sets the flag that initialize() requires.
        startSelfCheck(application);
    }

    /**
     * Defaults to false, so initialize() fails until start() has completed.
     */
    private static boolean sSelfCheckPassed;

    /**
     * Passes only when both DamInfoActivity and DamDownloadService resolve through PackageManager.
     * Any exception counts as a missing component. The service is checked only when the activity
     * was found.
     */
    private static void startSelfCheck(Context context) {
        PackageManager pm = context.getPackageManager();
        // Reset to true on each call, so every start() re-evaluates the check.
        sSelfCheckPassed = true;
        ComponentName selfActivity = new ComponentName(context, AdInfoDisplayer.class);
        ActivityInfo info = null;
        try {
            info = pm.getActivityInfo(selfActivity, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info == null) {
            sSelfCheckPassed = false;
            Logger.error("Not found activity " + AdInfoDisplayer.class + " configured");
        } else {
            ComponentName selfService = new ComponentName(context, DamDownloadService.class);
            ServiceInfo sInfo = null;
            try {
                sInfo = pm.getServiceInfo(selfService, PackageManager.GET_META_DATA);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sInfo == null) {
                sSelfCheckPassed = false;
                Logger.error("Not found service " + DamDownloadService.class + " configured");
            }
        }
    }
}
