/*
 * Screen where the user writes a verification message and applies to join one activity, described
 * by a PublishInfo. onCreate registers joinHandler with the shared PublishManager, takes the
 * activity from saved state or else from the launching intent, and pre-fills the input with a line
 * containing the current user's nickname. Send trims the text and passes it to
 * PublishManager.applyActivity. The outcome returns asynchronously to joinHandler: message 300014
 * closes the screen, and 300015 shows an error toast. The listener is removed again in onDestroy.
 */
package com.sysato.me.ui.activity.log;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.util.ToastUtils;

/**
 * 活动验证界面逻辑
 *
 */
public class ActivityVerifyActivity extends WZActivity implements View.OnClickListener {

    /**
     * 日志标签
     */
    public static final String TAG = ActivityVerifyActivity.class.getSimpleName();

    /**
     * 报名验证界面的发送按钮
     */
    private Button sendButton;
    /**
     * 报名验证界面的取消按钮
     */
    private Button backButton;
    /**
     * 清除输入按钮
     */
    private ImageView clearCommentButton;
    /**
     * 验证信息输入框
     */
    private BytesLimitEditText editText;
    /**
     * 活动的数据类
     */
    private PublishInfo activityInfo;
    /**
     * 活动的控制类
     */
    private PublishManager activityManager;

    //
    // Handlers
    //

    /**
     * 加入活动的回调处理类
     */
    private Handler joinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The manager reports results for any activity, so each branch acts only when the
            // reported id equals this screen's activity id.
            switch (msg.what) {
            case 300014:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo publishInfo = (PublishInfo) msg.obj;
                    if (publishInfo.getId() == activityInfo.getId()) {
                        // 加入成功
                        dismissLoading();
                        // Loading was left on by the send click; it is cleared here only on
                        // success for this activity.
                        finish();
                    }
                }
                break;
            // A failure arrives as a Bundle holding the PublishInfo under "publish" and the error
            // code under "publish_error".
            case 300015:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    PublishInfo publishInfo = (PublishInfo) bundle.getSerializable("publish");
                    int errorId = bundle.getInt("publish_error");
                    handleJoinResult(publishInfo, errorId);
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
        setContentView(R.layout.activity_activity_verify);

        activityManager = PublishManager.getInstance();
        // Registered before the null check, so it is still removed in onDestroy even when the
        // screen finishes at once.
        activityManager.addListener(joinHandler);

        // Saved state takes precedence, so a recreated screen keeps the activity it was showing
        // and does not fall back to the intent.
        if (savedInstanceState != null) {
            activityInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
        } else {
            activityInfo = (PublishInfo) getIntent().getSerializableExtra("activity_info");
        }

        if (activityInfo == null) {
            // With nothing to apply to, the screen closes before any view is bound.
            finish();
        } else {
            clearLoadingState();
            // 填充默认的昵称
            fillNicknameHint();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key onCreate reads it back from.
        outState.putSerializable("activity_info", activityInfo);
    }

    /**
     * 初始化所有控件
     */
    private void clearLoadingState() {
        sendButton = (Button) findViewById(R.id.activity_verify_send_btn);
        sendButton.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.activity_verify_back_btn);
        backButton.setOnClickListener(this);

        clearCommentButton = (ImageView) findViewById(R.id.activity_verify_clear_comment_btn);
        clearCommentButton.setOnClickListener(this);

        editText = (BytesLimitEditText) findViewById(R.id.activity_verify_edit);
        // Input is capped at 60 bytes rather than 60 characters.
        editText.setMaxBytes(60);
    }

    /**
     * 填充默认的昵称
     */
    private void fillNicknameHint() {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        // The formatted text is set as real content, not as a hint, so it is sent unchanged if the
        // user does not edit it.
        String hintText = String.format(this.getString(R.string.activity_apply_activity_verify_edit_hint), user.getNickName());
        editText.setText(hintText);
        // Puts the cursor after the pre-filled text.
        editText.setSelection(editText.getText().toString().length());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityManager.removeListener(joinHandler);
    }

    /**
     * 加入活动返回
     * 
     * @param activityInfo
     * @param errId
     */
    private void handleJoinResult(PublishInfo activityInfo, int errId) {
        if (activityInfo.getId() == this.activityInfo.getId()) {
            dismissLoading();

            // Error 1000004 has its own message. Any other code is turned into text by
            // ActivityErrorInfo, with alert_activity_join_fail as the fallback.
            if (errId == 1000004) {
                ToastUtils.showToast(getResources().getString(R.string.alert_activity_join_only_one));
            } else {
                ToastUtils.showToast(new ActivityErrorInfo(errId, this).getErrorMessage(R.string.alert_activity_join_fail));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activity_verify_back_btn:
            finish();
            break;
        case R.id.activity_verify_send_btn:
            // Loading is shown before validation, so the empty-input branch must dismiss it
            // itself.
            showLoading();
            String comment = editText.getText().toString().trim();
            if (TextUtils.isEmpty(comment)) {
                ToastUtils.showToast(R.string.alert_info_verify_info_is_empty);
                dismissLoading();
                break;
            }
            // 申请加入活动
            activityManager.applyActivity(activityInfo, comment, null);
            break;
        case R.id.activity_verify_clear_comment_btn:
            editText.setText("");
            break;
        }
    }
}
