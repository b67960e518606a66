/*
 * Shows a confirmation dialog before starting a download when the device is not on Wi-Fi, and
 * starts it straight away otherwise. A single static instance, created by init, owns a
 * DownloadHandler that starts and binds DamDownloadService. startDownload and setChannel do
 * nothing until init has run. checkNetworkAndDownload either calls download directly or builds the
 * dialog with buildConfirmView and wires its two buttons by view id. download serializes the task
 * to Base64 JSON and passes it, with the stored channel, to the handler; the caller's
 * DownloadCallback is then told the download was confirmed.
 */
package com.teltenor.dam.ad.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltenor.device.ColorPalette;
import com.teltenor.device.DensityUtils;
import com.teltenor.device.EncodingUtils;
import com.teltenor.device.ViewUtils;
import com.teltenor.device.widget.RoundLinearLayout;
import com.teltenor.dam.external.DamDownloadService;
import com.teltenor.dam.models.download.DamDownloadTaskModel;
import com.teltenor.downloaderlib.Helper.DMDownloaderError;
import com.teltenor.downloaderlib.Service.ADMDownloaderHandler;

/**
 * 下载确认类, 用于在非 Wi-Fi 网络下提示用户确认下载.
 */
public class DownloadConfirmer {
    /**
     * Replaced on every init call, so a second init discards the earlier handler and channel.
     */
    private static DownloadConfirmer instance = null;
    private DownloadHandler handler;
    /**
     * Sent with every download request; stays null until setChannel is called after init.
     */
    private String channel;

    /**
     * onConfirmed runs right after the download has been requested, both in the Wi-Fi path and in
     * each dialog path.
     */
    public interface DownloadCallback {
        public void onConfirmed();
    }

    /**
     * Starts the service before binding it, so the service is already running when the bind is
     * made.
     */
    private DownloadConfirmer(Context context) {
        handler = new DownloadHandler(context);

        handler.doStartService(DamDownloadService.class);
        handler.doBindService(DamDownloadService.class);
    }

    /**
     * 初始化 DownloadConfirmer 对象, 传入上下文.
     *
     * @param context 上下文.
     */
    public static synchronized void init(Context context) {
        instance = new DownloadConfirmer(context);
    }

    /**
     * 开始下载，会检测当前网络环境，如果不是 Wi-Fi 网络会弹框提醒用户.
     *
     * @param context  上下文.
     * @param taskInfo 下载所需要的参数对象.
     * @param callback 回调函数.
     */
    public static synchronized void startDownload(Context context, DamDownloadTaskModel taskInfo, DownloadCallback callback) {
        // Calls made before init are dropped without notice, and the callback is never invoked.
        if (instance != null) {
            instance.checkNetworkAndDownload(context, taskInfo, callback);
        }
    }

    /**
     * The task is sent as Base64 of its JSON string's bytes, together with url, originUrl, the
     * force flag and the current channel.
     */
    private void download(Context context, DamDownloadTaskModel taskInfo, boolean bForceDownload) {
        String content = null;
        if (taskInfo != null) {
            content = EncodingUtils.encodeBase64(taskInfo.toJsonString().getBytes());
        }
        handler.download(taskInfo.url, content, bForceDownload, channel, taskInfo.originUrl);
    }

    /**
     * 设置 DownloadConfirmer 对象的渠道信息.
     *
     * @param channelStr
     */
    public static synchronized void setChannel(String channelStr) {
        // If init has not run, the channel is discarded. A later init creates a fresh instance
        // whose channel is null again.
        if (instance != null) {
            instance.channel = channelStr;
        }
    }

    private void checkNetworkAndDownload(Context context, DamDownloadTaskModel taskInfo, DownloadCallback callback) {
        // Only the result of ViewUtils.isWifiConnected decides between downloading at once and
        // asking first.
        boolean isWifiNetwork = ViewUtils.isWifiConnected(context);
        if (isWifiNetwork) {
            download(context, taskInfo, false);

            if (callback != null) {
                callback.onConfirmed();
            }
        } else {
            View contentView = buildConfirmView(context, "您正处于移动网络状态, 是否确认立即下载该程序?");
            final Dialog DownloadDialog = new Dialog(context);
            DownloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            DownloadDialog.setContentView(contentView);
            // ColorDrawable(0) is fully transparent, so only the rounded layout from
            // buildConfirmView shows.
            DownloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            DownloadDialog.show();

            // Touching outside no longer closes the dialog, but a back press still cancels it, and
            // that cancel reaches the listener below.
            DownloadDialog.setCanceledOnTouchOutside(false);

            // Cancelling the dialog requests the download with force false and notifies the
            // callback, the same as the button with id 1.
            DownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    download(context, taskInfo, false);

                    if (callback != null) {
                        callback.onConfirmed();
                    }
                }
            });

            // Ids 1 and 2 are assigned in buildConfirmView. Changing them there without changing
            // them here makes findViewById return null.
            contentView.findViewById(1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    download(context, taskInfo, false);
                    if (callback != null) {
                        callback.onConfirmed();
                    }

                    DownloadDialog.dismiss();
                }
            });
            // The button with id 2 is the only path that requests the download with force true.
            contentView.findViewById(2).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    download(context, taskInfo, true);
                    if (callback != null) {
                        callback.onConfirmed();
                    }

                    DownloadDialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds a vertical rounded card from top to bottom: a text area that takes the spare height,
     * a 1 px horizontal divider, then a 48 dp row holding two equal-width buttons split by a 1 px
     * vertical divider.
     */
    private static View buildConfirmView(Context context, String text) {
        RoundLinearLayout layoutView = new RoundLinearLayout(context);
        layoutView.setBackgroundColor(0);
        layoutView.getRoundDelegate().setRadius(6);
        // As an ARGB int, -1 is 0xFFFFFFFF, an opaque white fill for the rounded shape; the plain
        // view background above stays 0, which is transparent.
        layoutView.getRoundDelegate().setBackgroundColor(-1);
        layoutView.setOrientation(LinearLayout.VERTICAL);

        TextView contentView = new TextView(context);
        // Each child is added before its layout params are changed, because the params exist only
        // once the parent has supplied them. The casts rely on those params being
        // LinearLayout.LayoutParams.
        layoutView.addView(contentView);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        contentView.setTextColor(Color.BLACK);
        contentView.setText(text);
        contentView.setGravity(17);
        // Adds 1 px of extra space to each line and multiplies the line height by 1.5.
        contentView.setLineSpacing(1, 1.5f);
        contentView.setBackgroundColor(0);
        ((LinearLayout.LayoutParams) contentView.getLayoutParams()).setMargins(
                DensityUtils.dpToPx(context, 25.0F),
                DensityUtils.dpToPx(context, 30.0F),
                DensityUtils.dpToPx(context, 25.0F),
                DensityUtils.dpToPx(context, 30.0F));
        ((LinearLayout.LayoutParams) contentView.getLayoutParams()).weight = 1;

        TextView divider1 = new TextView(context);
        layoutView.addView(divider1);
        divider1.setBackgroundColor(ColorPalette.rgb(219, 219, 219));
        ((LinearLayout.LayoutParams) divider1.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) divider1.getLayoutParams()).height = 1;

        LinearLayout layoutBtn = new LinearLayout(context);
        layoutView.addView(layoutBtn);
        layoutBtn.setBackgroundColor(0);
        layoutBtn.setOrientation(LinearLayout.HORIZONTAL);
        ((LinearLayout.LayoutParams) layoutBtn.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) layoutBtn.getLayoutParams()).height = DensityUtils.dpToPx(context, 48.0F);

        // Width 0 with weight 1 on both buttons makes them share the row evenly after the 1 px
        // divider takes its width. For example, a 301 px row leaves 150 px for each button.
        Button btnCancel = new Button(context);
        layoutBtn.addView(btnCancel);
        btnCancel.setBackgroundColor(0);
        btnCancel.setTextColor(ColorPalette.rgb(102, 102, 102));
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        btnCancel.setText("再等会儿");
        // Must stay 1 to match the first click handler in checkNetworkAndDownload.
        btnCancel.setId(1);
        ((LinearLayout.LayoutParams) btnCancel.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) btnCancel.getLayoutParams()).width = 0;
        ((LinearLayout.LayoutParams) btnCancel.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

        TextView divider2 = new TextView(context);
        layoutBtn.addView(divider2);
        divider2.setBackgroundColor(ColorPalette.rgb(219, 219, 219));
        ((LinearLayout.LayoutParams) divider2.getLayoutParams()).width = 1;
        ((LinearLayout.LayoutParams) divider2.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

        Button btnOK = new Button(context);
        layoutBtn.addView(btnOK);
        btnOK.setBackgroundColor(0);
        btnOK.setTextColor(ColorPalette.rgb(87, 135, 225));
        btnOK.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        btnOK.setText("确认下载");
        // Must stay 2 to match the handler that requests a forced download.
        btnOK.setId(2);
        ((LinearLayout.LayoutParams) btnOK.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) btnOK.getLayoutParams()).width = 0;
        ((LinearLayout.LayoutParams) btnOK.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

        return layoutView;
    }

    /**
     * Every callback body is empty, so progress, completion and error events from the downloader
     * are not acted on in this class.
     */
    class DownloadHandler extends ADMDownloaderHandler {
        DownloadHandler(Context context) {
            super(context);
        }

        public void onStart(String url, String fileName) {
        }

        public void onPending(String url, String fileName) {
        }

        public void onConnected(String url, String fileName, long totalSize) {
        }

        public void onProgress(String url, String fileName, long totalSize,
                               long completeSize) {
        }

        public void onFileExist(String url, String fileName, String realPath,
                                long fileSize) {
        }

        public void onPaused(String url, String fileName, long totalSize,
                             long completeSize) {
        }

        public void onCompleted(String url, String fileName, String realPath,
                                long fileSize) {
        }

        public void onCancelled(String url, String fileName, long totalSize,
                                long completeSize) {
        }

        public void onError(String url, String fileName, DMDownloaderError error,
                            long totalSize, long completeSize) {
        }
    }
}
