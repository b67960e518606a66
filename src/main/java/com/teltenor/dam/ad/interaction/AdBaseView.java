/*
 * Base for ad views that show one ad object and handle its reporting: impression trackers, click
 * reports, deeplink launch and click-track URLs. Subclasses supply the view through createView and
 * react to timeout, progress and scale changes, which the host drives through the dispatch
 * methods. attach records the start time and context used by getVisibleSeconds and getContext, and
 * detach clears both. scheduleReports keeps one ExposureTracker per impression URL in a map, which
 * pauseTimedReports and resumeTimedReports walk with the same keys.
 */
package com.teltenor.dam.ad.interaction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltenor.dam.ad.core.AdInfoDisplayer;
import com.teltenor.dam.ad.core.AdWrapper;
import com.teltenor.dam.ad.core.ExposureTracker;
import com.teltenor.dam.device.AppInfoHolder;
import com.teltenor.dam.device.TokenManager;
import com.teltenor.dam.download.DataSavingReporter;
import com.teltenor.dam.download.HttpClientHolder;
import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.http.HttpClient;
import com.teltenor.http.HttpQueue;
import com.teltenor.device.Constants;
import com.teltenor.device.DeviceUtils;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 广告视图界面基类
 * 目的：抽象不同样式的广告素材展示界面
 */
public abstract class AdBaseView {
    /**
     * Stored by setListener and only handed out by getListener.
     */
    private AdListener listener;      // 内部事件监听器
    private AdWrapper adConfig;          // 素材配置信息
    /**
     * Null until attach and null again after detach; the constructor's context argument is not
     * stored.
     */
    private Context context;      // 当前上下文
    private DamModels.Adobj adData;      // 正在展现的广告内容

    // 数据上报相关
    private Date attachTime;                 // 附加时间戳
    /**
     * Keyed by the impression's plain URL, while each tracker is built with the macro-replaced
     * URL.
     */
    private HashMap<String, ExposureTracker> tasks = new HashMap<String, ExposureTracker>();
    /**
     * Set once the deeplink evoke URLs have been sent, so they go out at most once per instance.
     */
    private boolean actionsReported = false; // 标记是否已经上报一次性行为

    /**
     * 广告观察者,包含点击事件和其他事件回调函数
     */
    public interface AdListener {
        /**
         * 通知观察者广告单元的点击事件
         *
         * @param adView  发生事件的广告单元
         * @param offsetX 点击事件的X坐标
         * @param offsetY 点击事件的Y坐标
         */
        void onAdClick(AdBaseView adView, float offsetX, float offsetY);

        /**
         * 通知观察者广告单元的事件
         *
         * @param adView 发生事件的广告单元
         */
        void onAdEvent(AdBaseView adView);
    }

    public interface ExposureListener {
        void onExposure(AdBaseView adView, boolean imp);
    }

    /**
     * Records the down point and, on the up event, passes both points to onSwipe.
     */
    abstract public class TouchHandler implements View.OnTouchListener {
        abstract public void onSwipe(View target, Point start, Point end);

        /**
         * Stays at (0, 0) if an up event arrives with no down event before it.
         */
        private Point downPoint = new Point(0, 0);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Coordinates are relative to the view and truncated to whole pixels.
                downPoint = new Point((int) event.getX(), (int) event.getY());
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Point upPoint = new Point((int) event.getX(), (int) event.getY());
                onSwipe(v, downPoint, upPoint);
            }

            // Returning true consumes every touch event, so the view keeps receiving the rest of
            // the gesture.
            return true;
        }

    }


    /**
     * 创建视图, 默认不创建, 由子类覆盖
     */
    public View createView(int videoWidth, int videoHeight) {
        // The base version returns null, so getDefaultView also returns null unless a subclass
        // overrides this method.
        return null;
    }

    /**
     * 构造函数
     *
     * @param adData 正在展现的广告内容
     */
    public AdBaseView(Context context, DamModels.Adobj adData, AdWrapper.AdSlotType slotType) {
        // The same ad object backs both the wrapped config and adData.
        this.adConfig = new AdWrapper(adData, slotType);
        this.adData = adData;
    }

    /**
     * 处理超时
     *
     * @param duration 超时时长
     */
    abstract public void onTimeout(int duration);

    public abstract void onProgress(int pos, int duration, int displayPos);


    /**
     * 定时任务初始化
     *
     * @param delay      显示延迟
     * @param viewsToWatch 需要观察曝光的视图列表
     */
    public void scheduleReports(int delay,
                                ArrayList<WeakReference<View>> viewsToWatch) {
        // 停止先前尚未完成的任务
        for (AdWrapper.AdImpression imp : getAdConfig().getImpressions()) {

            // A tracker that has already reported is kept as it is, so rescheduling never repeats
            // an impression that has already reported.
            ExposureTracker activeTracker = tasks.get(imp.getUrl());
            if (activeTracker != null && activeTracker.reported) {
                continue;
            }

            // An unfinished tracker is stopped before it is replaced, so two trackers never run
            // for one key. If two impressions share a URL, the second replaces the first.
            if(activeTracker != null) {
                activeTracker.stop();
            }

            ExposureTracker tracker = new ExposureTracker(imp.getMacroReplacedUrl());
            // The impression's time offset is scaled by 1000, added to delay and truncated to int.
            // Delay 500 with offset 2.5 gives 3000; delay 0 with offset -1 gives -1000, which the
            // next line clamps to 0.
            int initiate = (int) (delay + imp.getTimeoffset() * 1000.0F);
            tracker.start(Math.max(initiate, 0), viewsToWatch, 0.666F);
            tasks.put(imp.getUrl(), tracker);
        }
    }

    public void scheduleViewReport(int delay, View viewToWatch) {
        ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
        // Wraps the single view in a one-element list; the weak reference does not keep the view
        // alive.
        views.add(new WeakReference<View>(viewToWatch));
        scheduleReports(delay, views);
    }

    abstract public void onScaleChanged(int videoWidth, ImageView.ScaleType videoScale);

    /**
     * 打开广告目标
     *
     * @param context
     * @param offsetX
     * @param offsetY
     */
    public void openAdTarget(Context context, final String offsetX, final String offsetY) {
        // A non-null intent means the deeplink can be opened. Otherwise the click URL is shown
        // through AdInfoDisplayer, together with the offsets and the slot id.
        Intent applicableIntent = DeviceUtils.getDeeplinkIntent(context, getAdConfig().getDeeplink());
        if (applicableIntent != null) {
            // 唤起, 并上报一次性的行为
            context.startActivity(applicableIntent);
            if (!actionsReported) {
                actionsReported = true;
                // Each evoke URL is sent through DataSavingReporter, and only on the first
                // successful launch.
                for (String eurl : getAdConfig().getDeeplinkEvokeUrls()) {
                    DataSavingReporter.sendDataSavingRequest(eurl);
                }
            }

        } else {

            AdInfoDisplayer.displayInfo(context, getAdConfig()
                            .getClickUrl(), adData, offsetX, offsetY,
                    getSlotId());
        }

    }

    /**
     * 使用给定的视图容器开始计时
     *
     * @param container 渲染素材的视图容器
     */
    public void attach(ViewGroup container) {
        // Starts the visibility clock read by getVisibleSeconds and keeps the container's context.
        attachTime = TimeUtils.now();
        context = container.getContext();
    }

    /**
     * 为当前广告展示界面设置内部事件监听器
     *
     * @param listener 监听器
     */
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setExposureListener(ExposureListener listener) {
        // The listener is not stored; it is called once, straight away, with imp set to false.
        if (listener != null) {
            listener.onExposure(this, false);
        }
    }

    /**
     * 上报点击
     */
    public void reportClick(String setId, float offsetX, float offsetY) {
        // 构建请求数据
        final DamModels.UserActionReport report =
                DamModels.UserActionReport
                        .newBuilder()
                        .setPversion("1.8")
                        .setAppid(
                                AppInfoHolder.getAppInfo()
                                        .getAppId())
                        .setDamid(TokenManager.getToken().getDamidFromAddamToken())
                        .setToken(TokenManager.getToken().getTokenidFromAddamToken())
                        .addClickActions(
                                DamModels.ClickAction
                                        .newBuilder()
                                        .setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS))
                                        .setAdid(getAdConfig().getAdId())
                                        .setPointx(offsetX)
                                        .setPointy(offsetY)
                                        .setShowTime(getVisibleSeconds())
                                        .setSlotid(setId)
                                        .build()).build();
        // The report carries version "1.8" and the ids from the token. It holds one click action
        // with the current time, the ad id, the offsets, the visible seconds and the setId
        // argument as the slot id.
        if (report == null || report.toByteArray() == null) {
            Logger.error("Cannot make clk report with an EMPTY report message!");
            return;
        }

        // With no click endpoint configured, the report is dropped before anything is queued.
        if (StringUtils.isEmpty(EndpointUrls.getAdClickUrl())) {
            Logger.debug("Ignore click event report when no URL for this configuration");
            return;
        }

        // 把请求加入队列
        HttpQueue.getInstance().enqueue(
                new HttpQueue.HttpTask() {

                    @Override
                    public void run() {
                        // The endpoint is read again when the queued task runs. The result is only
                        // logged, with no retry.
                        HttpClientHolder.getClient().post(EndpointUrls.getAdClickUrl(), report.toByteArray(),
                                new HttpClient.ResponseCallback() {

                                    @Override
                                    public void onResponse(HttpClient.Request2 request) {
                                        // A request counts as a success only when it reports
                                        // success and carries no error.
                                        if (request.success
                                                && request.error == null) {
                                            Logger.debug("Make clk report SUCCESS!");
                                        } else {
                                            Logger.error("Make clk report FAILED!");
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * 获取不带限定初始化的默认视图
     *
     * @return 一个不带限定初始化的默认视图
     */
    public View getDefaultView() {
        return createView(0, 0);
    }

    public void dispatchTimeout(int duration) {
        onTimeout(duration);
    }

    public void dispatchProgress(int pos, int duration, int displayPos) {
        onProgress(pos, duration, displayPos);
    }

    public void dispatchScaleChange(int videoWidth, ImageView.ScaleType videoScale) {
        onScaleChanged(videoWidth, videoScale);
    }

    public void detach(ViewGroup viewContainer) {
        // After this call, getVisibleSeconds returns 0 and getContext returns null until the next
        // attach.
        attachTime = null;
        context = null;
    }

    /**
     * 返回广告配置信息
     *
     * @return 数据包（解析后）
     */
    public AdWrapper getAdConfig() {
        return adConfig;
    }

    /**
     * 返回当前广告的可见时长
     *
     * @return 可见时长（单位：秒）
     */
    public float getVisibleSeconds() {
        if (attachTime == null) {
            return 0;
        }

        // Divides the TimeUtils.elapsed value by 1000, so an elapsed value of 2500 gives 2.5.
        return TimeUtils.elapsed(attachTime, 1) / 1000F;
    }


    public Context getContext() {
        return context;
    }

    public AdListener getListener() {
        return listener;
    }


    public String getSlotId() {
        // Comes from the wrapped config's uuid, not from the setId passed to reportClick.
        return adConfig.uuid;
    }

    public void reportDetectUrls() {
        ArrayList<String> eurls = getAdConfig().getClickTrackUrls();
        // A null list is skipped and empty entries are ignored. Unlike the evoke URLs, these are
        // sent again on every call.
        if (eurls != null) {
            Logger.debug("Trigger " + eurls.size() + " detect url(s)");
            for (String eurl : eurls) {
                if (!TextUtils.isEmpty(eurl)) {
                    DataSavingReporter.sendDataSavingRequest(eurl);
                }
            }
        }
    }

    /**
     * 暂停定时报告监测任务
     */
    public void pauseTimedReports() {
        // 暂停定时任务
        for (AdWrapper.AdImpression imp : getAdConfig().getImpressions()) {
            // Uses the same plain-URL key as scheduleReports and calls finish on each tracker
            // found; impressions that were never scheduled are skipped.
            ExposureTracker tracker = tasks.get(imp.getUrl());
            if (tracker != null) {
                tracker.finish();
            }
        }
    }

    /**
     * 恢复定时报告监测任务
     */
    public void resumeTimedReports() {
        // 恢复定时任务
        for (AdWrapper.AdImpression imp : getAdConfig().getImpressions()) {
            // Looks trackers up the same way and calls stop on each one found; nothing is created
            // here for unscheduled impressions.
            ExposureTracker tracker = tasks.get(imp.getUrl());
            if (tracker != null) {
                tracker.stop();
            }
        }
    }
}
