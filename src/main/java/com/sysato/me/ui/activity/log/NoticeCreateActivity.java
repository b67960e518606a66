/*
 * Screen for writing an activity notice with a title and a body. onCreate picks the PublishInfo to
 * edit and fills the two inputs from it. Every exit path first runs saveInput, so publishInfo
 * matches what is on screen. Publish sends it through PublishManager.createPublish. Back, from the
 * button or the hardware key, goes through handleBack and may keep the input through
 * markPublishSent. The same object is written into the saved-instance Bundle, so a recreated
 * screen continues from it.
 */
package com.sysato.me.ui.activity.log;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.ToastUtils;

/**
 * 发布活动公告（action NOTICE_CREATE_INTRACIRCLE_MARKET）。由活动的发布选择页带 "activity_info"
 * 打开，或由草稿箱带 "notice_info" 草稿打开。发布交给 PublishManager 后即关闭，返回时可存为草稿。
 */
public class NoticeCreateActivity extends WZActivity implements View.OnClickListener {

    /**
     * Bundle key for the PublishInfo being edited, prefixed with the class's simple name.
     */
    private static final String publishInfoKey = NoticeCreateActivity.class.getSimpleName() + ".publish_info";

    private EditText titleEdit;
    private EditText contentEdit;
    private PublishInfo publishInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_create);

        Intent intent = getIntent();
        PublishInfo draft = (PublishInfo) intent.getSerializableExtra("notice_info");
        PublishInfo saved = savedInstanceState == null ? null : (PublishInfo) savedInstanceState.getSerializable(publishInfoKey);
        // Source order: a draft extra wins, then a saved Bundle, otherwise a fresh notice for the
        // current user, attached to the parent activity when "activity_info" was passed.
        if (draft != null) {
            publishInfo = draft;
        } else if (saved != null) {
            publishInfo = saved;
        } else {
            publishInfo = PublishInfo.createActivityNotice(AccountManager.getInstance().getCurrentUser());
            PublishInfo parentActivity = (PublishInfo) intent.getSerializableExtra("activity_info");
            if (parentActivity != null) {
                publishInfo.setParentActivity(parentActivity);
            }
        }

        findViewById(R.id.notice_create_back_btn).setOnClickListener(this);
        findViewById(R.id.notice_create_btn).setOnClickListener(this);
        titleEdit = (EditText) findViewById(R.id.notice_create_title_et);
        contentEdit = (EditText) findViewById(R.id.notice_create_content_et);

        titleEdit.setText(publishInfo.getTitle());
        contentEdit.setText(publishInfo.getTextContent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Inputs are copied into publishInfo first; without this the Bundle would hold whatever
        // was last synced rather than what is on screen.
        saveInput();
        outState.putSerializable(publishInfoKey, publishInfo);
    }

    private void saveInput() {
        String title = titleEdit.getText().toString().trim();
        // A blank title is stored as null rather than "", while the body is stored trimmed even
        // when empty; for example "  " becomes null as a title and "" as a body.
        publishInfo.setTitle(TextUtils.isEmpty(title) ? null : title);
        publishInfo.setTextContent(contentEdit.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notice_create_back_btn:
                handleBack();
                break;

            case R.id.notice_create_btn:
                publish();
                break;
        }
    }

    private void publish() {
        saveInput();
        // The body is required and a title alone is not enough; the check runs after trimming, so
        // whitespace-only text is refused with a toast.
        if (TextUtils.isEmpty(publishInfo.getTextContent())) {
            ToastUtils.showToast(R.string.notice_create_content_empty);
            return;
        }

        hideKeyboard();
        PublishManager.getInstance().createPublish(publishInfo);
        finish();
    }

    private void handleBack() {
        saveInput();
        // Both fields blank after trimming means there is nothing to keep, so the screen closes
        // without prompting.
        if (TextUtils.isEmpty(publishInfo.getTitle()) && TextUtils.isEmpty(publishInfo.getTextContent())) {
            finish();
            return;
        }

        // 取消则直接放弃，确定则存为草稿后关闭
        new WzAlertDialog.WzAlertDialogBuilder(this)
        .setMessage(getString(R.string.alert_save_to_draft)).setTitleHidden(true).setCancelable(true)
        .setLeftButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                NoticeCreateActivity.this.finish();
            }
        })
        .setRightButtonRes(R.string.common_ok, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                dialog.dismiss();
                PublishManager.getInstance().markPublishSent(publishInfo);
                NoticeCreateActivity.this.finish();
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of Back is taken and reported as handled, so the default finish never
        // runs and handleBack decides; key-up and other keys fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
