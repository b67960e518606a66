/*
 * Editor for a new activity that ActivityCreateActivity drives through the ActivityEditor base,
 * which supplies the shared activity and publishInfo fields. It reports both draft and publish
 * support as on. Publishing hands publishInfo to PublishManager.createPublish and closes the
 * screen. Cancelling either closes at once or first asks whether to keep a draft.
 */
package com.sysato.me.ui.activity.log;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import cn.intracircle.cnt.R;

import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.view.WzAlertDialog;

/**
 * 新建活动：可存草稿、可设报名信息和可见范围，发布即创建
 */
public class DefaultActivityEditor extends ActivityEditor {

    public DefaultActivityEditor(ActivityCreateActivity activity) {
        super(activity);
    }

    @Override
    public boolean isDraftSupported() {
        return true;
    }

    @Override
    public boolean isPublishSupported() {
        return true;
    }

    @Override
    public void onPublishClick(View v) {
        PublishManager.getInstance().createPublish(publishInfo);
        activity.finish();
    }

    /** 填了标题或介绍时问是否存草稿，否则直接退出 */
    @Override
    public void onCancelClick(View v) {
        // TextUtils.isEmpty treats null and an empty string alike, so a title or description that
        // was never set counts as not filled.
        if (TextUtils.isEmpty(publishInfo.getTitle()) && TextUtils.isEmpty(publishInfo.getTextContent())) {
            activity.finish();
            return;
        }
        new WzAlertDialog.WzAlertDialogBuilder(activity)
                .setMessage(activity.getString(R.string.actc_alert_save_draft)).setTitleHidden(true).setCancelable(true)
                .setLeftButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        activity.finish();
                    }
                })
                .setRightButtonRes(R.string.common_ok, new WzAlertDialog.AlertButtonListener() {
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        // Only the confirm button keeps the input, by passing publishInfo to
                        // markPublishSent; the cancel button closes without handing publishInfo
                        // anywhere.
                        dialog.dismiss();
                        PublishManager.getInstance().markPublishSent(publishInfo);
                        activity.finish();
                    }
                }).show();
    }
}
