package com.sysato.me.ui.activity.log;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 发起文字投票（action VOTECREATE_INTRACIRCLE_MARKET）。可带 "activity_info"（活动内的投票）
 * 或 "vote_info"（草稿）打开。至少两个选项；可设多选、实名和截止时间（1、3、7 天后）。
 * 发布交给 PublishManager 后即关闭，返回时可存为草稿。
 */
public class VoteCreateActivity extends WZActivity implements View.OnClickListener {

    private static final String publishInfoKey = VoteCreateActivity.class.getSimpleName() + ".publish_info";
    private static final int MAX_OPTION_COUNT = 20;

    private EditText titleEdit;
    private EditText contentEdit;
    private LinearLayout optionLayout;
    private CheckBox multipleCheck;
    private CheckBox registeredCheck;
    private RadioGroup endTimeGroup;
    private PublishInfo publishInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_create);

        Intent intent = getIntent();
        PublishInfo draft = (PublishInfo) intent.getSerializableExtra("vote_info");
        PublishInfo saved = savedInstanceState == null ? null : (PublishInfo) savedInstanceState.getSerializable(publishInfoKey);
        if (draft != null) {
            publishInfo = draft;
        } else if (saved != null) {
            publishInfo = saved;
        } else {
            publishInfo = PublishInfo.createPublishVote(AccountManager.getInstance().getCurrentUser());
            PublishInfo parentActivity = (PublishInfo) intent.getSerializableExtra("activity_info");
            if (parentActivity != null) {
                publishInfo.setParentActivity(parentActivity);
            }
        }

        findViewById(R.id.vote_create_back_btn).setOnClickListener(this);
        findViewById(R.id.vote_create_btn).setOnClickListener(this);
        findViewById(R.id.vote_create_add_option_btn).setOnClickListener(this);
        titleEdit = (EditText) findViewById(R.id.vote_create_title_et);
        contentEdit = (EditText) findViewById(R.id.vote_create_content_et);
        optionLayout = (LinearLayout) findViewById(R.id.vote_create_option_layout);
        multipleCheck = (CheckBox) findViewById(R.id.vote_create_multiple_cb);
        registeredCheck = (CheckBox) findViewById(R.id.vote_create_registered_cb);
        endTimeGroup = (RadioGroup) findViewById(R.id.vote_create_end_time_group);

        loadPublishData();
    }

    private void loadPublishData() {
        titleEdit.setText(publishInfo.getTitle());
        contentEdit.setText(publishInfo.getTextContent());
        multipleCheck.setChecked(publishInfo.getMaxChoice() > 1);
        registeredCheck.setChecked(publishInfo.isRegisteredBallot());

        ArrayList<WZVoteOption> options = publishInfo.getVoteOptions();
        if (options != null) {
            for (WZVoteOption option : options) {
                addOptionView(option.getName());
            }
        }
        while (optionLayout.getChildCount() < 2) {
            addOptionView(null);
        }
    }

    private void addOptionView(String name) {
        EditText optionEdit = (EditText) LayoutInflater.from(this).inflate(R.layout.layout_vote_create_option, optionLayout, false);
        optionEdit.setHint(String.format(getString(R.string.vote_create_option_hint), optionLayout.getChildCount() + 1));
        optionEdit.setId(getResources().getIdentifier("vote_create_option_" + (optionLayout.getChildCount() + 1), "id", getPackageName()));
        optionEdit.setText(name);
        optionLayout.addView(optionEdit);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInput();
        outState.putSerializable(publishInfoKey, publishInfo);
    }

    /**
     * 把界面上的输入写回 publishInfo；空选项不计入。
     */
    private void saveInput() {
        publishInfo.setTitle(titleEdit.getText().toString().trim());
        publishInfo.setTextContent(contentEdit.getText().toString().trim());

        ArrayList<WZVoteOption> options = new ArrayList<WZVoteOption>();
        for (int i = 0; i < optionLayout.getChildCount(); i++) {
            String name = ((EditText) optionLayout.getChildAt(i)).getText().toString().trim();
            if (!TextUtils.isEmpty(name)) {
                options.add(WZVoteOption.createVoteOption(name));
            }
        }
        publishInfo.setVoteOptions(options);
        publishInfo.setVoteType(PublishInfo.VoteType.TEXT);
        publishInfo.setMaxChoice(multipleCheck.isChecked() ? Math.max(options.size(), 1) : 1);
        publishInfo.setIsRegisteredBallot(registeredCheck.isChecked());
    }

    private String buildEndTime() {
        int days = 7;
        switch (endTimeGroup.getCheckedRadioButtonId()) {
            case R.id.vote_create_end_time_1:
                days = 1;
                break;
            case R.id.vote_create_end_time_3:
                days = 3;
                break;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vote_create_back_btn:
                handleBack();
                break;

            case R.id.vote_create_add_option_btn:
                if (optionLayout.getChildCount() < MAX_OPTION_COUNT) {
                    addOptionView(null);
                } else {
                    ToastUtils.showToast(String.format(getString(R.string.vote_create_option_max), MAX_OPTION_COUNT));
                }
                break;

            case R.id.vote_create_btn:
                publish();
                break;
        }
    }

    private void publish() {
        saveInput();
        if (TextUtils.isEmpty(publishInfo.getTitle())) {
            ToastUtils.showToast(R.string.vote_create_title_empty);
        } else if (publishInfo.getVoteOptions().size() < 2) {
            ToastUtils.showToast(R.string.vote_create_option_too_few);
        } else {
            hideKeyboard();
            publishInfo.setVoteEndTime(buildEndTime());
            EventTracker.trackCreateVote(getBaseContext(), publishInfo);
            PublishManager.getInstance().createPublish(publishInfo);
            finish();
        }
    }

    private void handleBack() {
        saveInput();
        if (TextUtils.isEmpty(publishInfo.getTitle()) && TextUtils.isEmpty(publishInfo.getTextContent())
                && publishInfo.getVoteOptions().isEmpty()) {
            finish();
            return;
        }

        // 取消则直接放弃，确定则存为草稿后关闭
        new WzAlertDialog.WzAlertDialogBuilder(this)
        .setMessage(getString(R.string.alert_save_to_draft)).setTitleHidden(true).setCancelable(true)
        .setLeftButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                VoteCreateActivity.this.finish();
            }
        })
        .setRightButtonRes(R.string.common_ok, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                dialog.dismiss();
                PublishManager.getInstance().markPublishSent(publishInfo);
                VoteCreateActivity.this.finish();
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
