/*
 * Shows one application (an ActivityRemind) to a published activity: who applied, a tappable
 * activity title, the applicant's first comment with up to three later replies, and the
 * applicant's enrollment details. The remind comes from the intent or saved state, and the screen
 * closes if there is none. Server work goes through the shared PublishManager, and results come
 * back as messages to managerHandler, which is registered in onCreate and removed in onDestroy.
 * Most results are matched against this remind before they touch the views. Comments are reloaded
 * on every onResume and after a reply is sent, while a successful approval closes the screen.
 */
package com.sysato.me.ui.activity.log;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.text.clickable.ClickableRange;
import com.text.clickable.ClickableSpanHelper;
import com.text.clickable.OnRangeClickListener;
import com.sysato.me.account.AccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.response.ActivityApplyComment;
import com.sysato.me.model.response.ActivityApplyCommentResponse;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityEnrollInfoCardView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;

public class ActivityApplyDetailActivity extends WZActivity implements View.OnClickListener {

    private UserAvatarView avatarView;
    private TextView nameText;
    private TextView titleText;
    private TextView commentText;
    private LinearLayout commentContainer;
    private TextView timeoutText;

    private LinearLayout enrollInfoLayout;
    private LinearLayout enrollInfoContainer;

    private RelativeLayout approveLayout;
    private TextView approveButton;

    /**
     * The application being shown. It is set in onCreate and written back in onSaveInstanceState
     * under the same key, so it survives recreation.
     */
    private ActivityRemind remind;
    /**
     * Latest comments for the remind: index 0 is the applicant's own comment and the rest are
     * replies. The list is refilled as a whole on each load result.
     */
    private ArrayList<ActivityApplyComment> comments = new ArrayList<ActivityApplyComment>();

    private PublishManager applyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apply_member_detail_layout);

        applyManager = PublishManager.getInstance();
        // Registered before any request is sent so no result is missed. It is removed in
        // onDestroy, which also runs after the finish() below for a missing remind.
        applyManager.addListener(managerHandler);

        if (savedInstanceState == null) {
            remind = (ActivityRemind)getIntent().getSerializableExtra("activity_remind_info");
        } else {
            remind = (ActivityRemind)savedInstanceState.getSerializable("activity_remind_info");
        }

        if (remind == null) {
            finish();
        } else {
            // initViews must run first because clearLoadingState writes into the views it looks
            // up.
            initViews();
            clearLoadingState();
        }
    }

    private void clearLoadingState() {

        // Prefers the friend record from FriendManager for the sender's name and avatar, and falls
        // back to the sender object carried in the remind. With no sender, both stay null.
        String userName = null;
        UserInfo userInfo = null;

        if (remind.getSender() != null) {
            userInfo = FriendManager.getInstance().getUserInfo(remind.getSender().getUserId());
            if (userInfo != null) {
                userName = userInfo.getDisplayName();
            } else {
                userInfo = remind.getSender();
                userName = remind.getSender().getDisplayName();
            }
        }

        avatarView.setUserInfo(userInfo);

        nameText.setText(userName);

        String activityTitle = "";

        if (remind.getActivity() != null && !TextUtils.isEmpty(remind.getActivity().getTitle())) {
            activityTitle = remind.getActivity().getTitle();
        }

        // The title line comes from a format resource with the activity title inserted; a missing
        // title is inserted as "".
        String content = String.format(getString(R.string.activity_apply_activity_title), activityTitle);

        if (!TextUtils.isEmpty(activityTitle)) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
            // lastIndexOf finds the inserted title, and the clickable range is widened by one
            // character on each side. For a title of length 4 found at index 10, start is 10 and
            // end is 15, so the range set is 9 to 15.
            int start = spannableStringBuilder.toString().lastIndexOf(activityTitle);
            int end = start + activityTitle.length() + 1;

            ClickableRange clickableSpanInfo = new ClickableRange();
            clickableSpanInfo.setStart(start - 1);
            clickableSpanInfo.setEnd(end);
            clickableSpanInfo.setText(spannableStringBuilder);
            clickableSpanInfo.setOnClickListener(new OnRangeClickListener() {
                @Override
                public void onClick(ClickableRange info) {
                    openActivityDetail();
                }
            });

            ClickableSpanHelper.addRange(clickableSpanInfo);
            ClickableSpanHelper.applyTo(titleText, spannableStringBuilder, getResources().getColor(R.color.main_theme_color));

        } else {
            titleText.setText(content);
        }

        boolean showApproveButton = false;
        final UserInfo info = AccountManager.getInstance().getCurrentUser();

        // apply status 2: the activity requires approval
        if (remind.getActivity() != null && remind.getActivity().getActivityInfo() != null &&
                2 == remind.getActivity().getActivityInfo().getApplyStatus()) {
            // Approval is offered only when the applicant is someone other than the signed-in
            // user.
            if (remind.getSender() != null && remind.getSender().getUserId() != info.getUserId()) {
                showApproveButton = true;
            }
        }

        approveLayout.setVisibility(showApproveButton ? View.VISIBLE : View.GONE);

        // Runs after the approve decision, so an ended enrollment hides the approve button
        // whatever was decided above and shows the timeout notice instead.
        if (remind.getActivity() != null && remind.getActivity().getActivityInfo() != null && remind.getActivity().getActivityInfo().enrollEnded()) {
            timeoutText.setVisibility(View.VISIBLE);
            approveLayout.setVisibility(View.GONE);
        } else {
            timeoutText.setVisibility(View.GONE);
        }

        // Asks for the applicant's enrollment details. The reply arrives as message 300087 and is
        // matched on activity id and sender user id.
        if (remind.getActivity() != null && remind.getSender() != null) {
            applyManager.getActivityMemberDetail(remind.getActivity(), remind.getSender().getUserId());
        }
    }

    /**
     * Looks up the views the screen fills in and routes the back, profile, reply and approve
     * clicks to onClick.
     */
    private void initViews() {

        ((Button)findViewById(R.id.activity_apply_back_btn)).setOnClickListener(this);

        findViewById(R.id.ll_activity_apply_enroll_user_info).setOnClickListener(this);

        avatarView = (UserAvatarView)findViewById(R.id.activity_apply_enroll_user_icon);
        nameText = (TextView)findViewById(R.id.activity_apply_enroll_user_name);
        titleText = (TextView)findViewById(R.id.tv_activity_apply_activity_title);
        commentText = (TextView)findViewById(R.id.tv_activity_apply_comment);

        commentContainer = (LinearLayout) findViewById(R.id.ll_activity_apply_comment_containter);

        findViewById(R.id.activity_apply_reply_btn).setOnClickListener(this);
        timeoutText = (TextView)findViewById(R.id.tv_activity_apply_timeout);

        enrollInfoLayout = (LinearLayout)findViewById(R.id.ll_activity_apply_enroll_info);
        enrollInfoContainer = (LinearLayout)findViewById(R.id.ll_activity_apply_enroll_info_containter);

        approveLayout = (RelativeLayout)findViewById(R.id.rl_activity_approve_btn);
        approveButton = (TextView)findViewById(R.id.tv_activity_approve_btn);
        approveButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here refreshes the comments each time the screen returns to the foreground,
        // including the first show. Results arrive as message 300049 or 300048.
        loadComments();
    }

    private void loadComments() {
        applyManager.getApplyComments(remind);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the shared manager stops delivering messages to this
        // screen.
        applyManager.removeListener(managerHandler);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("activity_remind_info", remind);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_apply_back_btn:
                onBackPressed();
                break;

            case R.id.ll_activity_apply_enroll_user_info:
                openSenderProfile();
                break;

            case R.id.activity_apply_reply_btn:
                showReplyDialog();
                break;

            case R.id.tv_activity_approve_btn:
                showLoading();
                // The loading indicator stays up until 300046 closes the screen or 300047 shows an
                // error. The remind's own id identifies the application to approve.
                applyManager.approveActivityAlert(remind.getId());
                break;

            default:
                break;
        }
    }

    /**
     * Shows an enrollment card only when the member detail has enrollment entries and the remind
     * still has its activity; otherwise enrollInfoLayout is left as it is. Each call appends a
     * card, and the container is not cleared first.
     */
    private void showEnrollInfo(ActivityMemberInfo actvityMemberInfo) {

        if (actvityMemberInfo != null) {

            if (actvityMemberInfo.enrollInfos != null && !actvityMemberInfo.enrollInfos.isEmpty() && remind.getActivity() != null) {
                enrollInfoLayout.setVisibility(View.VISIBLE);

                ActivityEnrollInfoCardView cardView = new ActivityEnrollInfoCardView(this);

                cardView.setEnrollInfos(actvityMemberInfo.enrollInfos);

                enrollInfoContainer.addView(cardView);
            }
            
        }

    }

    /**
     * Rebuilds the comment area from comments: the first entry fills commentText and later entries
     * become inflated reply rows. An empty list leaves commentText unchanged and the reply
     * container empty.
     */
    private void showComments() {

        commentContainer.removeAllViews();

        TextView commentView = null;

        if (!comments.isEmpty()) {
            ActivityApplyComment activityApplyComment = comments.get(0);
            commentText.setText(activityApplyComment.getComment());

            // show up to three of the latest replies, newest first
            if (comments.size() >= 2) {
                int size = comments.size();
                // Walks from the newest reply down toward index 1 and stops after three. With 6
                // comments, i runs 5, 4, 3 (size - i is 1, 2, 3) and stops before 2. With 2
                // comments, only index 1 is shown.
                for (int i = size - 1; i > 0 && (size - i <= 3); i--) {
                    ActivityApplyComment applyComment = comments.get(i);
                    commentView = (TextView)LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_activity_apply_comment, null);

                    String display = null;
                    // The author name prefers the FriendManager display name and falls back to the
                    // nickname stored on the comment.
                    UserInfo info = FriendManager.getInstance().getUserInfo(applyComment.getAuthor().getId());
                    if (info != null) {
                        display = info.getDisplayName();
                    } else {
                        display = applyComment.getAuthor().getNickname();
                    }

                    String contents = String.format(getString(R.string.activity_apply_activity_reply), display, applyComment.getComment());

                    commentView.setText(contents);
                    commentContainer.addView(commentView);
                }

            }
        }
    }

    /**
     * Asks for a reply in a dialog. An empty or whitespace-only entry shows a toast and leaves the
     * dialog open; otherwise the dialog closes, the reply is sent, and the result arrives as
     * 300050 or 300051.
     */
    private void showReplyDialog() {

        final View view = LayoutInflater.from(this).inflate(R.layout.reply_joined_group_dialog_layout, null);
        new WzAlertDialog.WzAlertDialogBuilder(this).setMessage(getString(R.string.group_quit_description))
                .setContentView2(view).setTitleHidden(true)
                .setLeftButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {
                    @Override
                    public void onClick(Dialog dialog, View v) {
                        dialog.dismiss();
                        // hideKeyboard is posted instead of called directly, so it runs on a later
                        // pass of the message loop, after dismiss() has returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                            }
                        });
                    }
                })
                .setRightButtonRes(R.string.common_text_send, new WzAlertDialog.AlertButtonListener() {
                    @Override
                    public void onClick(Dialog dialog, View v) {
                        EditText replyText2 = (EditText) view.findViewById(R.id.reply_joined_group_dialog_et);
                        final String content = replyText2.getText().toString().trim();
                        if (content.length() <= 0) {
                            ToastUtils.showToast(R.string.group_new_member_approve_content_empty);
                            return;
                        }

                        dialog.dismiss();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                            }
                        });
                        showLoading();
                        applyManager.replyApplyAlert(remind.getId(), content);
                    }
                }).show();

    }

    /**
     * Receives PublishManager results while registered. Results that carry a remind or
     * activity/user ids are checked against this screen before use, and codes not listed here are
     * ignored.
     */
    private Handler managerHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 300046: // approve succeeded
                    dismissLoading();
                    // Approval completes this screen's task, so it closes.
                    finish();
                    break;

                case 300047: // approve failed
                    dismissLoading();
                    // Only a Bundle payload is read. Code 20000001 gets the no-network toast, and
                    // any other code gets the generic error toast.
                    if (msg.obj instanceof Bundle) {
                        Bundle errorBundle = (Bundle)msg.obj;

                        int error = errorBundle.getInt("publish_error");
                        if (error == 20000001) { // no network
                            ToastUtils.showToast(R.string.common_no_internet);
                        } else {
                            ToastUtils.showToast(R.string.alert_error_info_unknow_error);
                        }
                    }
                    break;

                case 300050: // reply sent
                    dismissLoading();
                    // Reloads comments so the new reply appears; the list is refilled through
                    // 300049.
                    loadComments();
                    break;

                case 300051: // reply failed
                    if (msg.obj instanceof Bundle) {
                        Bundle errorBundle = (Bundle)msg.obj;
                        // Only the 20000001 code produces a toast; other error codes just hide the
                        // loading indicator.
                        dismissLoading();
                        int error = errorBundle.getInt("publish_error");
                        if (error == 20000001) {
                            ToastUtils.showToast(R.string.common_no_internet);
                        }
                    }
                    break;

                case 300049: // comments loaded
                    if (msg.obj instanceof Bundle) {
                        Bundle data = (Bundle)msg.obj;

                        ActivityRemind apply = (ActivityRemind)data.getSerializable("activity_apply_remind");

                        // Results for other applications are dropped. A matching result replaces
                        // the whole list, so an empty or missing response clears the reply rows.
                        if (apply != null && apply.getId() == remind.getId()) {

                            ActivityApplyCommentResponse response = (ActivityApplyCommentResponse)data.get("activity_apply_comments");
                            if (comments != null) {
                                comments.clear();
                            }

                            if (response != null) {
                                if (response.getData() != null && !response.getData().isEmpty()) {
                                    comments.addAll(response.getData());
                                }
                            }

                            showComments();
                        }
                    }

                    break;

                case 300048: // loading comments failed
                    if (msg.obj instanceof Bundle) {
                        Bundle errorBundle = (Bundle)msg.obj;

                        ActivityRemind apply = (ActivityRemind)errorBundle.getSerializable("activity_apply_remind");

                        if (apply != null && apply.getId() == remind.getId()) {
                            dismissLoading();

                            int error = errorBundle.getInt("publish_error");
                            if (error == 20000001) {
                                ToastUtils.showToast(R.string.common_no_internet);
                            }
                        }
                    }
                    break;

                case 300087: // member detail loaded
                    if (msg.obj instanceof Bundle) {
                        Bundle data = (Bundle)msg.obj;

                        // Missing ids default to -1. The detail is applied only when both ids
                        // match this remind's activity and sender.
                        long activityId = data.getLong("publish_id", -1L);
                        long userId = data.getLong("user_id", -1L);

                        if (remind.getActivity() == null || remind.getSender() == null || remind.getActivity().getId() != activityId || remind.getSender().getUserId() != userId) {
                            break;
                        }

                        ActivityMemberInfo info = (ActivityMemberInfo)data.getSerializable("activity_member_detail");
                        showEnrollInfo(info);
                    }
                    break;

                default:
                    return;
            }
        }
    };

    /**
     * Opens the activity's detail screen from the clickable title, and does nothing when the
     * remind has no activity.
     */
    private void openActivityDetail() {
        if (remind.getActivity() != null) {
            Intent intent = new Intent(this, PublishDetailActivity.class);
            intent.putExtra("publish_info", remind.getActivity());
            startActivity(intent);
        }
    }

    /**
     * Opens the applicant's profile; without a sender, nothing opens.
     */
    private void openSenderProfile() {
        if (remind.getSender() != null) {
            Intent intent = new Intent(this, FriendInfoActivity.class);
            intent.putExtra("user_info", remind.getSender());
            startActivity(intent);
        }
    }

}
