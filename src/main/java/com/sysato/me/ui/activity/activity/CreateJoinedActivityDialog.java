/*
 * Shows a full-screen result dialog after the user creates or joins an activity described by a
 * PublishInfo. showResult stores that PublishInfo and switches the title, ticket link, info text
 * and button row between the created and joined layouts. The click handlers later read the stored
 * object and pass it as the "activity_info" extra to the ticket or invite screen. The share button
 * hands the dialog to an optional OnShareListener, and every handled click ends by dismissing the
 * dialog.
 */
package com.sysato.me.ui.activity.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.activity.log.ActivityInviteActivity;
import com.sysato.me.ui.activity.ticket.ActivityTicketActivity;

public class CreateJoinedActivityDialog extends Dialog implements View.OnClickListener {

    private View buttonsLayout;
    private TextView titleView;
    private TextView secondTitleView;
    private TextView thirdTitleView;
    private TextView infoView;
    private PublishInfo publishInfo;
    /**
     * May stay null, in which case the share button only dismisses the dialog.
     */
    private OnShareListener shareListener;

    /**
     * Uses R.style.custom_dialog as the default theme.
     */
    protected CreateJoinedActivityDialog(Context context) {
        this(context, R.style.custom_dialog);
    }

    protected CreateJoinedActivityDialog(Context context, int theme) {
        super(context, theme);
        // Runs in the constructor so that every view field is bound before showResult can be
        // called.
        initViews();
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        this.setContentView(R.layout.dialog_created_join_activity_success);
        this.findViewById(R.id.dialog_create_joined_activity_close_btn).setOnClickListener(this);
        this.titleView = ((TextView) this.findViewById(R.id.dialog_create_joined_activity_title));
        this.secondTitleView = (TextView) this.findViewById(R.id.dialog_create_joined_activity_second_title);
        this.thirdTitleView = (TextView) this.findViewById(R.id.dialog_create_joined_activity_third_title);
        this.infoView = (TextView) this.findViewById(R.id.dialog_create_joined_activity_info);
        this.buttonsLayout = this.findViewById(R.id.ll_dialog_create_joined_activity_btns);
        this.findViewById(R.id.dialog_create_joined_activity_invite_btn).setOnClickListener(this);
        this.findViewById(R.id.dialog_create_joined_activity_share_btn).setOnClickListener(this);

        // Stretches the window to fill its parent in both directions so the dialog covers the
        // screen; FILL_PARENT is the deprecated name for MATCH_PARENT, hence the warning
        // suppression.
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        this.getWindow().setAttributes(layoutParams);
    }

    public void setShareListener(OnShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * Shorthand for the created case of showResult.
     */
    public void showSuccess(PublishInfo theActivity) {
        showResult(theActivity, true);
    }

    public void showResult(PublishInfo activity, boolean isCreated) {
        // A null activity is ignored, which leaves the shown content and the stored publishInfo
        // from any earlier call unchanged.
        if (activity == null) {
            return;
        }

        // Kept for the click handlers; a later showResult call replaces it, so the buttons always
        // act on the latest activity.
        publishInfo = activity;
        secondTitleView.setText(isCreated ? R.string.activity_created_success : R.string.activity_joined_success);
        // The created branch sets the info text but leaves the visibility of infoView and
        // buttonsLayout alone, so they keep the layout's state or whatever an earlier joined call
        // set.
        if (isCreated) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(publishInfo.getTitle());
            secondTitleView.setText(R.string.activity_created_success);
            thirdTitleView.setVisibility(View.GONE);
            infoView.setText(R.string.activity_created_success_info);
        } else {
            titleView.setVisibility(View.GONE);
            secondTitleView.setText(R.string.activity_joined_success);
            thirdTitleView.setVisibility(View.VISIBLE);
            thirdTitleView.setText(Html.fromHtml(getContext().getString(R.string.activity_joined_success_view_ticket)));
            // The listener reads publishInfo when it is clicked, not when it is attached, so it
            // opens the ticket of the most recently shown activity.
            thirdTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ActivityTicketActivity.class);
                    intent.putExtra("activity_info", publishInfo);
                    getContext().startActivity(intent);
                    dismiss();
                }
            });

            // The invite text and the invite/share buttons appear only when the joined activity
            // carries a non-null ActivityInfo that allows invites.
            if (publishInfo.getActivityInfo() != null && publishInfo.getActivityInfo().isAllowInvite()) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(R.string.activity_joined_success_info);
                buttonsLayout.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_create_joined_activity_close_btn:
                dismiss();
                break;
            case R.id.dialog_create_joined_activity_invite_btn:
                Intent intent1 = new Intent(getContext(), ActivityInviteActivity.class);
                intent1.putExtra("activity_info", publishInfo);
                getContext().startActivity(intent1);
                dismiss();
                break;
            // The listener runs before dismiss, so it still gets a live dialog to work with.
            case R.id.dialog_create_joined_activity_share_btn:
                if (shareListener != null) {
                    shareListener.onShare(this);
                }
                dismiss();
                break;
        }
    }

    /**
     * Callback for the share button; it receives the dialog that was clicked.
     */
    public static interface OnShareListener {

        public void onShare(CreateJoinedActivityDialog dialog);
    }
}
