/*
 * Editor for changing an already published activity. Draft and publish support are both reported
 * off. Publishing marks publishInfo as UPDATING and passes it to PublishManager.updatePublish, and
 * cancelling closes without asking about a draft.
 */
package com.sysato.me.ui.activity.log;

import android.view.View;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.publish.task.PublishManager;

/**
 * 修改已发布的活动：报名信息和可见范围不能再改，也不存草稿，发布即更新
 */
public class ModifyActivityEditor extends ActivityEditor {

    public ModifyActivityEditor(ActivityCreateActivity activity) {
        super(activity);
    }

    @Override
    public boolean isDraftSupported() {
        return false;
    }

    @Override
    public boolean isPublishSupported() {
        return false;
    }

    @Override
    public void onPublishClick(View v) {
        // 正在编辑的状态让 PublishTask 发 PUT（更新）而不是 POST（新建）
        publishInfo.setStatus(PublishInfo.Status.UPDATING);
        PublishManager.getInstance().updatePublish(publishInfo);
        activity.finish();
    }

    @Override
    public void onCancelClick(View v) {
        // No draft prompt here: any edits are simply dropped.
        activity.finish();
    }
}
