/*
 * Screen for composing a vote. Each option is one inflated row in optionLayout, and each row's tag
 * holds the image picked for it. saveInput is the one place that turns the rows, checkboxes and
 * text fields back into publishInfo, and publish, handleBack and onSaveInstanceState all call it
 * first. Picking an image goes out to PhotoPickerActivity and back, with pickingOption recording
 * which row asked; that index is also saved across recreation. publish validates the input, stamps
 * an end time from the radio group and hands publishInfo to PublishManager.
 */
package com.sysato.me.ui.activity.log;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 发起投票（action VOTECREATE_INTRACIRCLE_MARKET）。可带 "activity_info"（活动内的投票）
 * 或 "vote_info"（草稿）打开。至少两个选项；可设多选、实名和截止时间（1、3、7 天后）。
 * 选项旁可从相册选一张图片：有图片的投票是图片投票，每个选项都要有图片（PublishTask 上传它们）。
 * 发布交给 PublishManager 后即关闭，返回时可存为草稿。
 */
public class VoteCreateActivity extends WZActivity implements View.OnClickListener {

    private static final String publishInfoKey = VoteCreateActivity.class.getSimpleName() + ".publish_info";
    /**
     * Upper bound on rows, enforced only when the add button is pressed; rows restored from
     * publishInfo in loadPublishData are added without this check.
     */
    private static final int MAX_OPTION_COUNT = 20;
    /**
     * Request code that onActivityResult matches for the option image picker.
     */
    private static final int REQUEST_OPTION_IMAGE = 1;

    private EditText titleEdit;
    private EditText contentEdit;
    private LinearLayout optionLayout;
    private CheckBox multipleCheck;
    private CheckBox registeredCheck;
    private RadioGroup endTimeGroup;
    private PublishInfo publishInfo;
    /** 正在为哪个选项（行号）选图片 */
    private int pickingOption = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_create);

        Intent intent = getIntent();
        PublishInfo draft = (PublishInfo) intent.getSerializableExtra("vote_info");
        PublishInfo saved = savedInstanceState == null ? null : (PublishInfo) savedInstanceState.getSerializable(publishInfoKey);
        // Read before any rows exist; the picker result is delivered after onCreate, and this
        // index tells it which row to update.
        if (savedInstanceState != null) {
            pickingOption = savedInstanceState.getInt("picking_option", -1);
        }
        // Source order: a saved Bundle first, then a draft extra, otherwise a new vote for the
        // current user, attached to the parent activity when "activity_info" is present.
        if (saved != null) {
            publishInfo = saved;
        } else if (draft != null) {
            publishInfo = draft;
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
        // Any maxChoice above 1 shows as multiple choice; the actual count is recomputed by
        // saveInput.
        multipleCheck.setChecked(publishInfo.getMaxChoice() > 1);
        registeredCheck.setChecked(publishInfo.isRegisteredBallot());

        ArrayList<WZVoteOption> options = publishInfo.getVoteOptions();
        if (options != null) {
            for (WZVoteOption option : options) {
                addOptionView(option);
            }
        }
        // A vote always shows at least two rows; for example a draft with one option gets one
        // filled row plus one blank row, and a new vote gets two blank rows.
        while (optionLayout.getChildCount() < 2) {
            addOptionView(null);
        }
    }

    /**
     * 一行选项：输入框和图片（行的 tag 是选中的图片）
     */
    private void addOptionView(WZVoteOption option) {
        // Inflated with attachToRoot false so the row can be numbered before addView; child 0 must
        // be the EditText and child 1 the image view.
        LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_vote_create_option, optionLayout, false);
        EditText optionEdit = (EditText) row.getChildAt(0);
        // Numbering is 1-based and taken from the count before addView; the third row gets hint
        // number 3, ids ending in _3, and image tag 2.
        int number = optionLayout.getChildCount() + 1;
        optionEdit.setHint(String.format(getString(R.string.vote_create_option_hint), number));
        optionEdit.setId(getResources().getIdentifier("vote_create_option_" + number, "id", getPackageName()));
        row.getChildAt(1).setId(getResources().getIdentifier("vote_create_option_image_" + number, "id", getPackageName()));
        // The image view's Integer tag is its 0-based row index; the default branch of onClick
        // relies on that type to recognise an image tap.
        row.getChildAt(1).setTag(number - 1);
        row.getChildAt(1).setOnClickListener(this);
        optionLayout.addView(row);
        if (option != null) {
            optionEdit.setText(option.getName());
            setOptionImage(row, option.getMedia_files());
        }
    }

    private void setOptionImage(LinearLayout row, WZMediaFile image) {
        // The row tag, not the image view, holds the WZMediaFile that saveInput reads; passing
        // null clears the tag but leaves any bitmap already shown.
        row.setTag(image);
        if (image != null) {
            ImageLoader.getInstance().displayImage(image.getThumbnailUrl(), (ImageView) row.getChildAt(1), ImageLoaderConfig.imageOptions);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four must hold: this request code, RESULT_OK, a data intent and a row index in
        // range; a cancelled picker changes nothing.
        if (requestCode == REQUEST_OPTION_IMAGE && resultCode == Activity.RESULT_OK && data != null
                && pickingOption >= 0 && pickingOption < optionLayout.getChildCount()) {
            ArrayList<WZMediaFile> photos = (ArrayList<WZMediaFile>) data.getSerializableExtra("selected_photos");
            if (photos != null && !photos.isEmpty()) {
                // Only the first returned photo is used; the picker was asked for at most one.
                setOptionImage((LinearLayout) optionLayout.getChildAt(pickingOption), photos.get(0));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInput();
        outState.putSerializable(publishInfoKey, publishInfo);
        // Saved so that a result delivered after recreation still reaches the row that asked for
        // it.
        outState.putInt("picking_option", pickingOption);
    }

    /**
     * 把界面上的输入写回 publishInfo；没有文字也没有图片的选项不计入。图片选项的文字是图片的描述。
     */
    private void saveInput() {
        publishInfo.setTitle(titleEdit.getText().toString().trim());
        publishInfo.setTextContent(contentEdit.getText().toString().trim());

        // Rebuilt on every call, in row order; a row with neither text nor image is skipped, so
        // blank rows between filled ones close up.
        ArrayList<WZVoteOption> options = new ArrayList<WZVoteOption>();
        boolean withImages = false;
        for (int i = 0; i < optionLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) optionLayout.getChildAt(i);
            String name = ((EditText) row.getChildAt(0)).getText().toString().trim();
            WZMediaFile image = (WZMediaFile) row.getTag();
            if (!TextUtils.isEmpty(name) || image != null) {
                WZVoteOption option = WZVoteOption.createVoteOption(name);
                if (image != null) {
                    // Changes the WZMediaFile kept in the row tag, so the caption follows the
                    // latest text each time saveInput runs.
                    image.setDescription(name);
                    option.setMedia_files(image);
                    withImages = true;
                }
                options.add(option);
            }
        }
        publishInfo.setVoteOptions(options);
        // A single image on any option makes the whole vote IMAGE; publish then requires an image
        // on every option.
        publishInfo.setVoteType(withImages ? PublishInfo.VoteType.IMAGE : PublishInfo.VoteType.TEXT);
        // Multiple choice allows picking every option: four kept options give maxChoice 4, none
        // kept gives 1, and single choice always gives 1.
        publishInfo.setMaxChoice(multipleCheck.isChecked() ? Math.max(options.size(), 1) : 1);
        publishInfo.setIsRegisteredBallot(registeredCheck.isChecked());
    }

    private String buildEndTime() {
        // Seven days applies to the 7-day button and to any other id, including -1 when no button
        // is checked.
        int days = 7;
        switch (endTimeGroup.getCheckedRadioButtonId()) {
            case R.id.vote_create_end_time_1:
                days = 1;
                break;
            case R.id.vote_create_end_time_3:
                days = 3;
                break;
        }

        // UTC timestamp with a literal Z; choosing 3 days at 10:00 UTC gives 10:00 UTC three days
        // later, that is now plus 259,200,000 ms, computed in long arithmetic because of 24L.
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

            default:
                // 选项旁的图片：从相册选一张
                if (v.getTag() instanceof Integer) {
                    // Only option image views carry an Integer tag, so other unmatched clicks do
                    // nothing.
                    pickingOption = (Integer) v.getTag();
                    Intent intent = new Intent(this, PhotoPickerActivity.class);
                    // Same pick_action as the chat photo picker, limited to one photo.
                    intent.putExtra("pick_action", 2);
                    intent.putExtra("max_photo_count", 1);
                    startActivityForResult(intent, REQUEST_OPTION_IMAGE);
                }
                break;
        }
    }

    private void publish() {
        saveInput();
        // Checks run in order and stop at the first failure: a title, then at least two non-empty
        // options, then an image on every option of an image vote.
        if (TextUtils.isEmpty(publishInfo.getTitle())) {
            ToastUtils.showToast(R.string.vote_create_title_empty);
        } else if (publishInfo.getVoteOptions().size() < 2) {
            ToastUtils.showToast(R.string.vote_create_option_too_few);
        } else if (publishInfo.getVoteType() == PublishInfo.VoteType.IMAGE && !allOptionsHaveImages()) {
            ToastUtils.showToast(R.string.vote_create_option_image_missing);
        } else {
            hideKeyboard();
            // The end time is computed at publish time, not when the radio button was chosen, and
            // saveInput never sets it, so a kept draft gets no new end time.
            publishInfo.setVoteEndTime(buildEndTime());
            EventTracker.trackCreateVote(getBaseContext(), publishInfo);
            PublishManager.getInstance().createPublish(publishInfo);
            finish();
        }
    }

    private boolean allOptionsHaveImages() {
        // Only reached for IMAGE votes, where at least one option has an image; it returns false
        // at the first option without one.
        for (WZVoteOption option : publishInfo.getVoteOptions()) {
            if (option.getMedia_files() == null) {
                return false;
            }
        }
        return true;
    }

    private void handleBack() {
        saveInput();
        // Rows with text or images count as input even without a title, so a vote that has only
        // options still prompts.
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
        // Consumes the Back key-down so the default finish is skipped and handleBack decides;
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
