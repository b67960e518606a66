/*
 * Wraps several settings and upgrade requests behind one lazily created dispatcher, where each
 * public method fires a single asynchronous HTTP call and turns its Volley success or error
 * callback into an outcome for others. Service policy, common issue and feedback results reach
 * registered listeners as integer message codes through notifyListeners or notifyEmpty, while the
 * upgrade check reports through ordered broadcasts instead. Two in-memory flags, upgradeChecking
 * and channelReported, keep a second upgrade check or channel report from starting while one is
 * outstanding, and the response callbacks clear them. The channel report is posted to the
 * inherited handler as a UserSettingTask and records success in PreferenceStore.
 */
package com.sysato.me.notification;

import android.content.Intent;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.model.response.CommonIssueResponse;
import com.sysato.me.model.response.ServicePolicyResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.UpgradeVersion;
import com.sysato.me.model.response.UpgradeVersionResponse;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.api.AccountApi;
import com.sysato.me.api.SettingHttpAdapter;
import com.sysato.me.util.AppUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.worker.DeviceIdHelper;
import com.sysato.me.worker.MessageDispatcher;

public class SystemManager extends MessageDispatcher {

    private static final String TAG = SystemManager.class.getSimpleName();
    /**
     * Created on the first getInstance call, so every later caller shares the same dispatcher,
     * listeners and flags.
     */
    private static SystemManager instance;

    /**
     * True while a download-channel report is outstanding. Every callback of the report resets it
     * so a later call can retry. It lives only in memory; the persisted result is the
     * download_channel_report preference.
     */
    private boolean channelReported = false;
    /**
     * True from the moment checkUpgrade sends its request until either of its Volley callbacks
     * runs.
     */
    private boolean upgradeChecking;

    public static SystemManager getInstance() {
        if (instance == null) {
            instance = new SystemManager();
            // start runs once, right after creation, with the application context rather than any
            // activity context; the methods below then use the inherited context and handler.
            instance.start(WooApplication.getInstance().getApplicationContext());
        }

        return instance;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private SystemManager() {}

    /**
     * 获取服务条款
     */
    public void fetchServicePolicy() {
        LogManager.info(TAG, "Get service policy");

        SettingHttpAdapter.getServicePolicy(
                new Response.Listener<ServicePolicyResponse>() {
                    @Override
                    public void onResponse(ServicePolicyResponse response) {

                        // On success, listeners get code 510001 together with the response data. A
                        // failed meta code is only logged, and listeners get 510002 with no
                        // payload.
                        if (response.getMeta().isSuccessed()) {

                            LogManager.info(TAG, "Get service policy success");

                            SystemManager.this.notifyListeners(
                                    510001, response.getData());

                        } else {

                            LogManager.info(TAG, "Get service policy failed -- " +
                                    response.getMeta().getCode());

                            SystemManager.this.notifyEmpty(
                                    510002);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // handleServerError gets the first chance at the error. Only when it
                        // returns false are listeners told 510002, so an error it handles produces
                        // no failure notification here.
                        if (!NetworkErrorHelper.handleServerError(error, SystemManager.this.context)) {
                            SystemManager.this.notifyEmpty(510002);
                        }
                    }
                });
    }

    /**
     * 获取常见问题
     */
    public void fetchCommonIssues() {
        LogManager.info(TAG, "Get common issues");

        SettingHttpAdapter.getCommonIssues(
                new Response.Listener<CommonIssueResponse>() {
                    @Override
                    public void onResponse(CommonIssueResponse response) {
                        // Same pattern as fetchServicePolicy, with 510003 carrying the data on
                        // success and 510004 sent empty on failure.
                        if (response.getMeta().isSuccessed()) {
                            LogManager.info(TAG, "Get common issues success");

                            SystemManager.this.notifyListeners(
                                    510003, response.getData());
                        } else {
                            LogManager.info(TAG, "Get common issues failed -- "
                                    + response.getMeta().getCode());

                            SystemManager.this.notifyEmpty(
                                    510004);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, SystemManager.this.context)) {
                            SystemManager.this.notifyEmpty(510004);
                        }
                    }
                });
    }

    /**
     * 发送意见反馈
     * @param feedback 意见反馈内容
     */
    public void sendFeedback(final String feedback) {
        LogManager.info(TAG, "Send feedback");

        SettingHttpAdapter.submitFeedback(
                feedback,
                new Response.Listener<SimpleResponse>() {
                    @Override
                    public void onResponse(SimpleResponse response) {
                        // The payload direction is reversed compared with the fetches: success
                        // sends an empty 510005, while failure sends 510006 carrying the meta
                        // code.
                        if (response.getMeta().isSuccessed()) {
                            LogManager.info(TAG, "Send feedback success");

                            SystemManager.this.notifyEmpty(
                                    510005);
                        } else {
                            LogManager.info(TAG, "Send feedback failed");

                            SystemManager.this.notifyListeners(
                                    510006,
                                    response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, SystemManager.this.context)) {
                            // For transport errors the code passed with 510006 is derived from the
                            // VolleyError rather than a server meta code.
                            SystemManager.this.notifyListeners(510006,
                                    NetworkErrorHelper.getErrorCode(error));
                        }
                    }
                });
    }

    /**
     * 检查版本更新
     * @param silent 静默
     */
    public void checkUpgrade(final boolean silent) {
        // Rejects overlapping checks: a call made while a request is outstanding returns at once
        // and sends no broadcast, even if its silent flag differs from the first call's.
        if (!upgradeChecking) {
            upgradeChecking = true;
        } else {
            return;
        }

        // The server receives the installed version code, the version name and the channel string
        // read from resources.
        AccountApi.checkVersionUpdate(
                AppUtils.getVersionCode(context),
                AppUtils.getVersionName(context),
                context.getString(R.string.label_umeng_channel),
                new Response.Listener<UpgradeVersionResponse>() {
                    @Override
                    public void onResponse(UpgradeVersionResponse response) {
                        // Cleared before any branch runs, so the next checkUpgrade call is
                        // accepted whatever this response holds.
                        upgradeChecking = false;

                        if (response.getMeta().isSuccessed()) {

                            UpgradeVersion versionInfo = response.getVersionInfo();
                            Intent intent = new Intent("com.sysato.meUpgradeManager.UPGRADE_NEW_VERSION");
                            // A new version counts only when version info is present and its
                            // update URL is non-empty. Otherwise the broadcast still goes out,
                            // carrying has_new false.
                            if (versionInfo != null && !TextUtils.isEmpty(versionInfo.getUpdate_url())) {

                                if (versionInfo.isForce_update()) {
                                    // A forced update stores its URL in AppSettings in addition to
                                    // the broadcast.
                                    AppSettings.getInstance().setForceUpgrade(versionInfo.getUpdate_url());
                                }
                                intent.putExtra("has_new", true);
                                intent.putExtra("new_version", versionInfo);

                                // The server's version string is saved under woozai_version only
                                // when an update URL came back.
                                PreferenceStore.putString(
                                        "woozai_version", versionInfo.getVersion());
                            } else {
                                intent.putExtra("has_new", false);
                            }

                            // On a successful response the broadcast is sent whether or not silent
                            // is set; silent only suppresses the failure broadcasts.
                            context.sendOrderedBroadcast(intent, null);
                        } else {

                            if (!silent) {
                                Intent intent = new Intent("com.sysato.meUpgradeManager.CHECK_UPGRADE_FAILED");
                                intent.putExtra("check_upgrade_error", response.getMeta().getCode());
                                context.sendOrderedBroadcast(intent, null);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogManager.info(TAG, "Check upgrade failed");

                        // Reset here as well, so a network failure does not block later checks.
                        SystemManager.this.upgradeChecking = false;

                        int errorCode = NetworkErrorHelper.getErrorCode(error);
                        if (!silent) {
                            Intent intent = new Intent("com.sysato.meUpgradeManager.CHECK_UPGRADE_FAILED");
                            intent.putExtra("check_upgrade_error", errorCode);
                            context.sendOrderedBroadcast(intent, null);
                        }
                    }
                });
    }

    /**
     * Reads the persisted flag that the report's onSuccess writes. reportDownloadChannel never
     * consults it, so callers must check it themselves to avoid reporting again.
     */
    public boolean isDownloadChannelReported() {
        return PreferenceStore.getBoolean2("download_channel_report", false);
    }

    /**
     * 上报下载渠道
     */
    public void reportDownloadChannel() {
        // Guards against a second report while one is outstanding. The flag is set before the task
        // is even built.
        if (channelReported) {
            return;
        } else {
            channelReported = true;
        }

        // onComplete is routed to onFailure with code 10000001, so every callback except onSuccess
        // clears the in-memory flag and leaves the persisted flag untouched.
        UserSettingTask.SuccessCallback callback = new UserSettingTask.SuccessCallback() {
            @Override
            public void onComplete() {
                onFailure(10000001);
            }

            @Override
            public void onFailure(int i) {
                channelReported = false;
                LogManager.debug(TAG, "Report download channel failed.");
            }

            @Override
            public void onSuccess() {
                channelReported = false;

                // The persisted flag becomes true only after the server confirms the report.
                PreferenceStore.putBoolean("download_channel_report", true);
            }
        };

        // The channel label is passed as the feedback argument and the device id as the statistics
        // argument. UserSettingTask forwards them to downloadStatistics as content and contact
        // respectively.
        UserSettingTask task = UserSettingTask.newSendFeedback(
                context,
                context.getString(R.string.label_umeng_channel),
                DeviceIdHelper.getDeviceId(context),
                callback);
        // Posted to the inherited handler rather than run inline, so the request starts on that
        // handler's thread.
        handler.post(task);
    }
}
