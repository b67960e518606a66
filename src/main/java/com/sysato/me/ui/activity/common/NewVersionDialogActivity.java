/*
 * Shows an upgrade prompt for the UpgradeVersion passed as "new_version", or an up-to-date notice
 * with a single close button when that extra is absent. With a version, it registers for
 * upgrade-status broadcasts and starts the download through UpgradeDownloader when asked. It then
 * reacts only to broadcasts whose download id matches the one startDownload returned: progress
 * updates the bar, and the other handled statuses either restore the prompt or pass the id to
 * installDownloadedApk. Declining records the version as ignored or, for a forced update, calls
 * startTasks; the back key is swallowed so the user must choose.
 */
package com.sysato.me.ui.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.notification.UpgradeDownloader;
import com.sysato.me.model.response.UpgradeVersion;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.log.LogManager;

public class NewVersionDialogActivity extends WZActivity {

    private static final String TAG = NewVersionDialogActivity.class.getSimpleName();

    // 数据变量
    private UpgradeVersion newVersion;
    /**
     * Zero until startUpgrade runs; -1 and -2 are the two refusal values that startUpgrade checks.
     */
    private long downloadId;

    private TextView titleView;
    private TextView infoView;
    private NumberProgressBar progressBar;
    private LinearLayout buttonLayout;
    private Button leftButton;
    private Button rightButton;

    /**
     * Registered in onCreate only when a version is present; it forwards each broadcast to
     * onDownloadStatusChanged on the main thread.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onDownloadStatusChanged(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_version_update);
        clearLoadingState();

        newVersion = (UpgradeVersion) getIntent().getSerializableExtra("new_version");
        // Without a version the screen shows the up-to-date text, hides the left button and the
        // bar, and the right button just closes; no receiver is registered in this case.
        if (newVersion == null) {
            titleView.setText(R.string.alert_info_upgrade_title);
            infoView.setText(R.string.alert_info_version_is_laster);
            leftButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NewVersionDialogActivity.this.finish();
                }
            });
        } else {
            showUpgradeInfo(false);
            // The action string must match the one the upgrade broadcasts are sent with, or no
            // status ever arrives.
            IntentFilter filter = new IntentFilter("com.sysato.meUpgradeManager.UPGRADE_STATUS");
            registerReceiver(downloadReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // The try is needed because the receiver was never registered when no version was passed,
        // and unregisterReceiver throws for an unregistered receiver.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            // Ignore
        }
        super.onDestroy();
    }

    private void clearLoadingState() {
        titleView = (TextView) findViewById(R.id.version_update_title);
        infoView = (TextView) findViewById(R.id.version_update_info);
        progressBar = (NumberProgressBar) findViewById(R.id.version_download_progressbar);
        buttonLayout = (LinearLayout) findViewById(R.id.version_update_btn_layout);
        leftButton = (Button) findViewById(R.id.version_update_left_btn);
        rightButton = (Button) findViewById(R.id.version_update_right_btn);
    }

    private void showUpgradeInfo(boolean isDownloaded) {
        titleView.setText(R.string.alert_info_upgrade_title);
        // A null or empty description falls back to the formatted template filled with the version
        // string.
        String info = TextUtils.isEmpty(newVersion.getDescription()) ? String.format(
                getString(R.string.alert_info_new_version_information), newVersion.getVersion()) : newVersion
                .getDescription();
        infoView.setVisibility(View.VISIBLE);
        infoView.setText(info);
        progressBar.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
        // Both branches wire the right button to startUpgrade and differ only in the left button's
        // text; onIgnoreOrCancel checks isForce_update again on its own.
        if (newVersion.isForce_update()) {
            rightButton.setText(R.string.update_new_version);
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startUpgrade();
                }
            });
            leftButton.setText(R.string.cancle_force_upgrade);
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onIgnoreOrCancel();
                }
            });
        } else {
            rightButton.setText(R.string.update_new_version);
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startUpgrade();
                }
            });
            leftButton.setText(R.string.ignore_upgrade);
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onIgnoreOrCancel();
                }
            });
        }
    }

    /**
     * Reached when startDownload returns -2; the single OK button closes the screen.
     */
    private void showUnavailable() {
        titleView.setVisibility(View.GONE);
        infoView.setVisibility(View.VISIBLE);
        infoView.setText(Html.fromHtml(getString(R.string.common_download_component_unavailable)));
        progressBar.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.GONE);
        rightButton.setText(R.string.common_ok);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NewVersionDialogActivity.this.finish();
            }
        });
    }

    /**
     * For a forced update startTasks is called; otherwise the version string is stored under
     * "woozai_ignore_version".
     */
    private void onIgnoreOrCancel() {
        this.finish();
        if (this.newVersion.isForce_update()) {
            WooApplication.getInstance().startTasks();
        } else {
            PreferenceStore.putString("woozai_ignore_version", this.newVersion.getVersion());
        }
    }

    private void startUpgrade() {
        this.downloadId = UpgradeDownloader.getInstance().startDownload(newVersion);
        // -1 redisplays the prompt so the user can try again or decline; -2 shows the unavailable
        // notice; any other id hides the text and buttons and shows the progress bar until
        // broadcasts arrive.
        if (-1 == downloadId) {
            LogManager.info(TAG, "Can not update.");
            showUpgradeInfo(true);
        } else if (-2 == downloadId) {
            LogManager.verbose(TAG, "Upgrade failed.");
            showUnavailable();
        } else {
            infoView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
        }
    }

    private void retryDownload() {
        // With no usable id the screen closes, calling startTasks for a forced update; otherwise
        // the id is passed to installDownloadedApk.
        if (this.downloadId == -1) {
            this.finish();
            if (newVersion.isForce_update()) {
                WooApplication.getInstance().startTasks();
            }
        } else {
            UpgradeDownloader.getInstance().installDownloadedApk(this.downloadId);
        }
    }

    private void onDownloadStatusChanged(Intent intent) {
        long theId = intent.getLongExtra("extra_download_id", -1);
        // Broadcasts without an id, or for another download (for example id 42 while tracking 57),
        // are ignored.
        if (theId == -1 || this.downloadId != theId) {
            return;
        }

        // A missing status becomes -1, which matches no case and is ignored.
        int status = intent.getIntExtra("extra_status", -1);
        switch (status) {
        case 2:
            // Percent defaults to 0 when the extra is absent.
            int percent = intent.getIntExtra("extra_percent", 0);
            this.progressBar.setProgress(percent);
            break;
        case 3:
            showUpgradeInfo(true);
            break;
        case 4:
            retryDownload();
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Action 0 is ACTION_DOWN; returning false there without calling super keeps the default
        // back handling from starting, while every other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == 0) {
            processed = false;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }
}
