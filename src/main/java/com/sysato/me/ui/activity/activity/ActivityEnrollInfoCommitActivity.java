/*
 * Shows the enrolment fields of an activity from its PublishInfo, checks them on submit and sends
 * them to PublishManager.applyActivity together with an optional verification message. When the
 * card's phone differs from the bound one, AccountManager first checks the SMS code, either
 * binding the phone or only verifying it, and the success reply triggers apply. The handler
 * listens to both managers, so join replies are matched against this activity's id. Image fields
 * are filled by handing the card's callback to the photo picker and passing the result back.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.ActivityEnrollInfo;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityEnrollInfoEditCardView;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 填写报名信息: the enrolment form of the activity passed as "activity_info". A reviewed activity
 * also takes a verification message. A phone other than the bound one is checked with an SMS code
 * first (and bound when the box is ticked), then the form is sent with the application.
 */
public class ActivityEnrollInfoCommitActivity extends WZActivity implements View.OnClickListener,
        ActivityEnrollInfoEditCardView.EnrollActionListener {

    private PublishInfo publishInfo;
    private ActivityEnrollInfoEditCardView enrollCard;
    private BytesLimitEditText greetEdit;
    private View greetLayout;

    /** Where the picked image goes; set when an image cell is tapped. */
    private ActivityEnrollInfoEditCardView.ImageListCallback imageCallback;

    private PublishManager publishManager;
    private AccountManager accountManager;

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The phone view may be null, so each phone step below checks for it.
            ActivityEnrollInfoEditCardView.PhoneEnrollInfoView phoneView = enrollCard.getPhoneEnrollInfoView();

            switch (msg.what) {
            // SMS code sent
            case 700016:
                if (phoneView != null) {
                    // Starts the view's resend countdown once the code is out.
                    phoneView.startCountdown();
                }
                break;

            case 700017:
                if (phoneView != null) {
                    // Failure hands the get-code button back so another code can be requested.
                    phoneView.enableGetCode();
                }
                ToastUtils.showToast(R.string.alert_enroll_send_code_failed);
                break;

            // code checked, or phone bound: the application goes out
            case 700018:
            case 700035:
                // apply shows no spinner itself; the one shown in submit stays up until the join
                // reply.
                apply();
                break;

            case 700019:
            case 700036:
                // A wrong code or a failed binding stops here; nothing is sent to PublishManager.
                dismissLoading();
                ToastUtils.showToast(R.string.alert_enroll_verify_code_failed);
                break;

            // joined
            case 300014:
                // Replies for another activity's id are ignored, so only this activity's join
                // closes the screen.
                if (msg.obj instanceof PublishInfo && ((PublishInfo) msg.obj).getId() == publishInfo.getId()) {
                    dismissLoading();
                    finish();
                }
                break;

            case 300015:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    PublishInfo info = (PublishInfo) bundle.getSerializable("publish");
                    if (info != null && info.getId() == publishInfo.getId()) {
                        dismissLoading();
                        // Error 1000004 has its own message; every other code goes through
                        // ActivityErrorInfo with the generic join failure as fallback.
                        int errorId = bundle.getInt("publish_error");
                        if (errorId == 1000004) {
                            ToastUtils.showToast(getString(R.string.alert_activity_join_only_one));
                        } else {
                            ToastUtils.showToast(new ActivityErrorInfo(errorId, ActivityEnrollInfoCommitActivity.this)
                                    .getErrorMessage(R.string.alert_activity_join_fail));
                        }
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_enroll_info_commit);

        publishManager = PublishManager.getInstance();
        publishManager.addListener(messageHandler);
        accountManager = AccountManager.getInstance();
        accountManager.addListener(messageHandler);

        // Saved state wins over the intent, so a recreated screen keeps the info written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            publishInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
        } else {
            publishInfo = (PublishInfo) getIntent().getSerializableExtra("activity_info");
        }

        // Without an activity there is no form to build, so the screen closes before any view is
        // set up.
        if (publishInfo == null || publishInfo.getActivityInfo() == null) {
            finish();
            return;
        }

        findViewById(R.id.activity_enroll_info_commit_back_btn).setOnClickListener(this);
        findViewById(R.id.activity_enroll_info_commit_submit_btn).setOnClickListener(this);

        enrollCard = (ActivityEnrollInfoEditCardView) findViewById(R.id.activity_enroll_info_commit_card);
        enrollCard.setItems(publishInfo.getActivityInfo().getEnrollInfos(), this);

        // A reviewed activity asks for a message, as the verification screen does, unless the
        // user was invited (apply status 1).
        greetLayout = findViewById(R.id.activity_enroll_info_commit_greet_layout);
        greetEdit = (BytesLimitEditText) findViewById(R.id.activity_enroll_info_commit_greet_edit);
        // The message is limited to 60 bytes, not characters.
        greetEdit.setMaxBytes(60);
        if (needsGreet()) {
            // The message starts prefilled with the current user's nickname, so submitting without
            // editing sends that text.
            greetEdit.setText(String.format(getString(R.string.activity_apply_activity_verify_edit_hint),
                    accountManager.getCurrentUser().getNickName()));
        } else {
            greetLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("activity_info", publishInfo);
    }

    @Override
    protected void onDestroy() {
        publishManager.removeListener(messageHandler);
        accountManager.removeListener(messageHandler);
        super.onDestroy();
    }

    private boolean needsGreet() {
        ActivityInfo info = publishInfo.getActivityInfo();
        return info.isReview() && info.getApplyStatus() != 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activity_enroll_info_commit_back_btn:
            finish();
            break;
        case R.id.activity_enroll_info_commit_submit_btn:
            // A text field still focused has not stored its value yet.
            hideKeyboard();
            enrollCard.requestFocus();
            submit();
            break;
        default:
            break;
        }
    }

    private void submit() {
        // Checks run in order: all fields filled, a valid ID number, then a non-blank message when
        // one is needed; the first failure shows a toast and stops.
        if (!enrollCard.isAllFilled()) {
            ToastUtils.showToast(R.string.alert_enroll_info_not_filled);
            return;
        }
        if (!enrollCard.isIdNumberValid()) {
            ToastUtils.showToast(R.string.alert_enroll_id_number_invalid);
            return;
        }
        if (needsGreet() && TextUtils.isEmpty(greetEdit.getText().toString().trim())) {
            ToastUtils.showToast(R.string.alert_info_verify_info_is_empty);
            return;
        }

        ActivityEnrollInfoEditCardView.PhoneEnrollInfoView phoneView = enrollCard.getPhoneEnrollInfoView();
        // Only a changed phone needs a code; an empty code is reported before any request.
        if (phoneView != null && phoneView.isPhoneChanged()) {
            String code = phoneView.getCode();
            if (TextUtils.isEmpty(code)) {
                ToastUtils.showToast(R.string.alert_enroll_code_empty);
                return;
            }

            showLoading();
            // With the bind box ticked the phone is bound, otherwise the code is only checked
            // through sendVerifyCodeByEmail; either way a success reply, 700018 or 700035, leads
            // to apply.
            if (phoneView.isBindChecked()) {
                accountManager.bindPhone(phoneView.getPhone(), code);
            } else {
                accountManager.sendVerifyCodeByEmail(phoneView.getPhone(), code, AccountManager.AuthScene.COMMON);
            }
        } else {
            // An unchanged phone skips verification and applies at once.
            showLoading();
            apply();
        }
    }

    private void apply() {
        List<ActivityEnrollInfo> enrollInfos = new ArrayList<ActivityEnrollInfo>();
        // The card's answers go as a single entry.
        enrollInfos.add(enrollCard.getEnrollInfos());

        // Null whenever needsGreet is false.
        String greet = needsGreet() ? greetEdit.getText().toString().trim() : null;
        publishManager.applyActivity(publishInfo, greet, enrollInfos);
    }

    @Override
    public boolean verifyCode(String phoneNum) {
        // Called by the card's get-code action; returns false after a toast for an invalid number,
        // true once a code request is out, answered by 700016 or 700017.
        if (!PhoneUtils.isValidPhone(phoneNum)) {
            ToastUtils.showToast(R.string.alert_phone_num_invailde);
            return false;
        }

        accountManager.sendVerifyCode(phoneNum, AccountManager.AuthScene.COMMON);
        return true;
    }

    @Override
    public void onImageAction(ActivityEnrollInfoEditCardView.ImageListCallback cb, int i, List<WZMediaFile> imageList) {
        // The callback is kept until the picker returns, since the result arrives in
        // onActivityResult.
        imageCallback = cb;

        Intent intent = new Intent(this, PhotoPickerActivity.class);
        intent.putExtra("pick_action", 2);
        intent.putExtra("max_photo_count", 1);
        // Request code 2 is what onActivityResult matches; one photo at most.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, missing data or no stored callback leaves the images as they were.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null && imageCallback != null) {
            ArrayList<WZMediaFile> photos = (ArrayList<WZMediaFile>) data.getSerializableExtra("selected_photos");
            // An empty selection is ignored rather than clearing the field.
            if (photos != null && !photos.isEmpty()) {
                imageCallback.setImages(photos);
            }
        }
    }
}
