/*
 * Collects one custom enrollment field for an activity and returns it to the caller as an
 * ActivityEnrollInfoItem under "enroll_info" with RESULT_OK. The caller's existing fields arrive
 * as "created_enroll_info" and are only read to reject a repeated name. The radio group decides
 * the input type, and the options box is shown only for the option type.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.ActivityEnrollInfo;
import com.sysato.me.model.vo.ActivityEnrollInfoItem;
import com.sysato.me.model.vo.ActivityEnrollInfoOption;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;

/**
 * 创建活动时新增一项报名信息：名称和填写方式（文字、单选项、图片）。
 * 传入已有的报名信息 created_enroll_info 用来查重，返回新的一项 enroll_info。
 */
public class CreateActivityEnrollTagActivity extends WZActivity implements View.OnClickListener {

    /**
     * Existing fields from the caller; may be null, and then no duplicate-name check runs.
     */
    private ActivityEnrollInfo existInfo;
    private EditText nameEdit;
    private RadioGroup typeGroup;
    private EditText optionsEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_enroll_tag);

        existInfo = (ActivityEnrollInfo) getIntent().getSerializableExtra("created_enroll_info");

        findViewById(R.id.create_enroll_tag_back_btn).setOnClickListener(this);
        findViewById(R.id.create_enroll_tag_done_btn).setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.create_enroll_tag_name_et);
        optionsEdit = (EditText) findViewById(R.id.create_enroll_tag_options_et);
        typeGroup = (RadioGroup) findViewById(R.id.create_enroll_tag_type_group);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the option type uses the comma-separated list, so the box is hidden for
                // text and image.
                optionsEdit.setVisibility(checkedId == R.id.create_enroll_tag_type_option ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_enroll_tag_back_btn:
                // Cancel returns no Intent, only RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.create_enroll_tag_done_btn:
                done();
                break;
        }
    }

    private void done() {
        String name = nameEdit.getText().toString().trim();
        // The name is trimmed first, so input made only of spaces counts as empty.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(R.string.create_enroll_tag_name_empty);
            return;
        }
        if (existInfo != null && existInfo.hasEnrollTag(name)) {
            ToastUtils.showToast(R.string.create_enroll_tag_name_exists);
            return;
        }

        ActivityEnrollInfoItem item = new ActivityEnrollInfoItem(name);
        item.setInfoType(ActivityEnrollInfoItem.EnrollInfoType.USER_DEFINE);
        // When no button is checked this returns -1, which falls to the last branch, so text input
        // is the default.
        int checkedId = typeGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.create_enroll_tag_type_option) {
            // 选项用逗号（中英文均可）分隔，空的忽略
            for (String option : optionsEdit.getText().toString().split("[,，]")) {
                // Example: "Red, Blue,，Green " splits into "Red", " Blue", "", "Green " and yields
                // three trimmed options.
                if (!TextUtils.isEmpty(option.trim())) {
                    item.addOption(new ActivityEnrollInfoOption(option.trim()));
                }
            }
            // At least two non-empty options are required; a single option or an empty box shows a
            // toast and keeps the page open.
            if (item.getOptions().size() < 2) {
                ToastUtils.showToast(R.string.create_enroll_tag_options_few);
                return;
            }
            item.setType(ActivityEnrollInfoItem.InputType.OPTION);
        } else if (checkedId == R.id.create_enroll_tag_type_image) {
            item.setType(ActivityEnrollInfoItem.InputType.IMAGE);
        } else {
            item.setType(ActivityEnrollInfoItem.InputType.KEY_VALUE);
        }

        Intent data = new Intent();
        data.putExtra("enroll_info", item);
        setResult(RESULT_OK, data);
        finish();
    }
}
