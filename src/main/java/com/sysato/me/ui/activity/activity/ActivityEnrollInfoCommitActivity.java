package com.sysato.me.ui.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.model.vo.ActivityEnrollInfo;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityEnrollInfoEditCardView;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 填写报名信息：活动设了报名项时，报名前先填这张表；需要审核的活动还要填验证信息。
 * 手机号一项换了号码时，先校验短信验证码，勾选了绑定的顺便绑定。
 */
public class ActivityEnrollInfoCommitActivity extends WZActivity implements View.OnClickListener,
        ActivityEnrollInfoEditCardView.EnrollActionListener {

    private PublishInfo publishInfo;
    private ActivityEnrollInfoEditCardView cardView;
    private BytesLimitEditText commentEdit;
    private ActivityEnrollInfoEditCardView.ImageListCallback pendingImageCallback;
    private List<WZMediaFile> pendingImages;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ActivityEnrollInfoEditCardView.PhoneEnrollInfoView phoneView = cardView.getPhoneEnrollInfoView();
            switch (msg.what) {
            case 700016: // 验证码已发送
                if (phoneView != null) {
                    phoneView.startCountdown();
                }
                break;
            case 700017: // 验证码发送失败
                if (phoneView != null) {
                    phoneView.enableGetCode();
                }
                ToastUtils.showToast(R.string.enroll_commit_send_code_failed);
                break;
            case 700018: // 验证码正确
                if (phoneView != null && phoneView.isBindChecked()) {
                    AccountManager.getInstance().bindPhoneNumber(phoneView.getPhone(), phoneView.getCode(), null);
                }
                apply();
                break;
            case 700019: // 验证码错误
                dismissLoading();
                ToastUtils.showToast(R.string.enroll_commit_code_wrong);
                break;
            case 300014:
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
        publishInfo = (PublishInfo) getIntent().getSerializableExtra("activity_info");
        if (publishInfo == null || publishInfo.getActivityInfo() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_enroll_info_commit);
        findViewById(R.id.enroll_info_commit_back_btn).setOnClickListener(this);
        findViewById(R.id.enroll_info_commit_submit_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.enroll_info_commit_title)).setText(publishInfo.getTitle());

        cardView = (ActivityEnrollInfoEditCardView) findViewById(R.id.enroll_info_commit_card);
        cardView.setItems(publishInfo.getActivityInfo().getEnrollInfos(), this);

        commentEdit = (BytesLimitEditText) findViewById(R.id.enroll_info_commit_comment);
        commentEdit.setMaxBytes(60);
        commentEdit.setVisibility(needsReview() ? View.VISIBLE : View.GONE);

        AccountManager.getInstance().addListener(messageHandler);
        PublishManager.getInstance().addListener(messageHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.getInstance().removeListener(messageHandler);
        PublishManager.getInstance().removeListener(messageHandler);
    }

    /** 与详情页一样：需要审核且不是受邀（申请状态 1）时要填验证信息 */
    private boolean needsReview() {
        ActivityInfo info = publishInfo.getActivityInfo();
        return info.isReview() && info.getApplyStatus() != 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.enroll_info_commit_back_btn:
            finish();
            break;
        case R.id.enroll_info_commit_submit_btn:
            submit();
            break;
        default:
            break;
        }
    }

    private void submit() {
        if (!cardView.isAllFilled()) {
            ToastUtils.showToast(R.string.enroll_commit_not_filled);
            return;
        }
        if (!cardView.isIdNumberValid()) {
            ToastUtils.showToast(R.string.enroll_commit_id_invalid);
            return;
        }
        if (needsReview() && TextUtils.isEmpty(commentEdit.getText().toString().trim())) {
            ToastUtils.showToast(R.string.alert_info_verify_info_is_empty);
            return;
        }
        ActivityEnrollInfoEditCardView.PhoneEnrollInfoView phoneView = cardView.getPhoneEnrollInfoView();
        showLoading();
        if (phoneView != null && phoneView.isPhoneChanged()) {
            if (TextUtils.isEmpty(phoneView.getCode())) {
                dismissLoading();
                ToastUtils.showToast(R.string.enroll_commit_code_empty);
                return;
            }
            AccountManager.getInstance().sendVerifyCodeByEmail(phoneView.getPhone(), phoneView.getCode(),
                    AccountManager.AuthScene.COMMON);
            return;
        }
        apply();
    }

    private void apply() {
        String comment = needsReview() ? commentEdit.getText().toString().trim() : null;
        List<ActivityEnrollInfo> enrollInfos = new ArrayList<ActivityEnrollInfo>();
        enrollInfos.add(cardView.getEnrollInfos());
        PublishManager.getInstance().applyActivity(publishInfo, comment, enrollInfos);
    }

    @Override
    public boolean verifyCode(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtils.showToast(R.string.enroll_commit_phone_empty);
            return false;
        }
        AccountManager.getInstance().sendVerifyCode(phoneNum, AccountManager.AuthScene.COMMON);
        return true;
    }

    @Override
    public void onImageAction(ActivityEnrollInfoEditCardView.ImageListCallback cb, int i, List<WZMediaFile> imageList) {
        pendingImageCallback = cb;
        pendingImages = imageList;
        int count = imageList != null ? imageList.size() : 0;
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        intent.putExtra("pick_action", 2);
        intent.putExtra("max_photo_count", 9 - count);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && pendingImageCallback != null) {
            ArrayList<WZMediaFile> picked = data.getParcelableArrayListExtra("selected_photos");
            List<WZMediaFile> images = new ArrayList<WZMediaFile>();
            if (pendingImages != null) {
                images.addAll(pendingImages);
            }
            if (picked != null) {
                images.addAll(picked);
            }
            pendingImageCallback.setImages(images);
        }
    }
}
