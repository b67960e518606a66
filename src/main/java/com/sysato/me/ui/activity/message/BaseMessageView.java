/*
 * Base class for chat message rows. The constructor inflates the received or sent layout through
 * the subclass, then looks up the shared header views (timestamp, avatar, sender name, status icon
 * and delete checkbox) and wires their listeners. setMessage stores the LocalMessage and runs
 * updateViews, which fills the shared views and then calls the subclass's bindContent. Clicks,
 * status taps and checkbox changes go out through one MessageActionListener, while an avatar tap
 * opens the sender's profile directly.
 */
package com.sysato.me.ui.activity.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.ui.view.listener.UserInfoListener;

public abstract class BaseMessageView extends LinearLayout implements UserInfoListener {

    /**
     * Callbacks a host registers through setContentClickListener; each one passes back this view,
     * so the host can read getMessage(). Which callbacks fire depends on the subclass: text views
     * forward only long clicks, while image and share views forward both clicks and long clicks.
     */
    public interface MessageActionListener {
        public void onContentClick(BaseMessageView messageView);
        public void onContentLongClick(BaseMessageView messageView);
        public void onStatusClick(BaseMessageView messageView);
        public void onContentCheckedChanged(BaseMessageView messageView, boolean checked);
    }

    /**
     * Set in the constructor before inflateLayout runs, so subclasses can read it to choose the
     * received or sent layout.
     */
    protected boolean received;

    protected MessageActionListener contentClickListener;

    protected LocalMessage message;

    protected CheckBox deleteCheckBox;
    protected LinearLayout timestampLayout;
    protected TextView senderNameView;
    protected TextView timestampText;
    protected UserAvatarView avatarView;
    protected ImageView statusIcon;

    public BaseMessageView(Context context, boolean isReceived) {
        super(context, null, 0);

        // The avatar click starts an activity from getContext(), and starting an activity from a
        // non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, so only Activity contexts
        // are accepted.
        if (!(context instanceof Activity)) {
            throw new RuntimeException("Use Activity as context");
        }

        this.received = isReceived;
        // The order matters because bindViews looks up children that inflateLayout adds. Both
        // calls run inside this super constructor, before subclass field initializers, so a
        // subclass field set in them must have no initializer or it would be reset afterward.
        inflateLayout();
        bindViews();
    }

    protected abstract void inflateLayout();

    public void setContentClickListener(MessageActionListener contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    public void setMessage(LocalMessage message) {
        this.message = message;
        updateViews();
    }

    public LocalMessage getMessage() {
        return message;
    }

    /**
     * Only shows or hides the checkbox and leaves its checked state alone, so hiding it does not
     * clear a selection.
     */
    public void setSelectStatus(boolean show) {
        if (deleteCheckBox != null) {
        	deleteCheckBox.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Overrides View.setSelected without calling super, so the row's own selected state is
     * untouched. Changing the checkbox fires its listener, which reports onContentCheckedChanged,
     * but only when the checked state actually changes.
     */
    @Override
    public void setSelected(boolean selected) {
        if (deleteCheckBox != null) {
            deleteCheckBox.setChecked(selected);
        }
    }
    
    public void setTimestampVisibility(int visible) {
        if (timestampLayout != null) {
            timestampLayout.setVisibility(visible);
        }
    }

    /**
     * Ignores updates for anyone other than the current sender. On a match it replaces the stored
     * sender and redraws only the header, leaving the content as it is.
     */
    @Override
    public void onUserInfoUpdated(final UserInfo userInfo) {
        if (userInfo == null || message == null || message.getSender() == null || userInfo.getUserId() != message.getSender().getUserId()) {
            return;
        }

        message.setSender(userInfo);
        updateHeader();
    }

    protected void bindViews() {

        // Any of these lookups may return null when a layout lacks that view, which is why the
        // listeners below are wired only after null checks.
        timestampLayout = (LinearLayout)findViewById(R.id.chat_message_timestamp_layout);
        timestampText = (TextView) findViewById(R.id.chat_message_timestamp);

        deleteCheckBox = (CheckBox) findViewById(R.id.chat_message_delete_checkbox);
        if (deleteCheckBox != null) {
            deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (contentClickListener != null) {
                        contentClickListener.onContentCheckedChanged(BaseMessageView.this, isChecked);
                    }
                }
            });
        }

        senderNameView = (TextView) findViewById(R.id.chat_message_send_user_name);
        avatarView = (UserAvatarView) findViewById(R.id.chat_message_sender_user_head);
        if (avatarView != null) {
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sender is read at click time, so the profile that opens follows the
                    // message bound at the moment of the tap, including a sender replaced by
                    // onUserInfoUpdated.
                    if (message != null && message.getSender() != null) {
                        UserInfo userInfo = message.getSender();
                        Intent intent = new Intent(BaseMessageView.this.getContext(), FriendInfoActivity.class);
                        intent.putExtra("user_info", userInfo);
                        BaseMessageView.this.getContext().startActivity(intent);
                    }
                }
            });
        }

        statusIcon = (ImageView) findViewById(R.id.chat_message_status_icon);
        if (statusIcon != null) {
            statusIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentClickListener != null) {
                        contentClickListener.onStatusClick(BaseMessageView.this);
                    }
                }
            });
        }

    }

    /**
     * Refreshes the shared views from the current message. A null message clears the timestamp and
     * hides the status icon. The header is updated before bindContent, so subclasses can rely on
     * it being current.
     */
    protected void updateViews() {
        String time = null;
        boolean showStatus = false;

        if (message != null) {

            // The status icon is shown only when the status value equals 2; tapping it reports
            // onStatusClick.
            showStatus = message.getStatusValue() == 2 ? true : false;
            
            time = message.getFormattedSendTime();
        }

        timestampText.setText(time);

        if(statusIcon != null){
            statusIcon.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        }

        updateHeader();

        bindContent();
    }

    /**
     * Public so the header can be redrawn on its own. With a null message nothing changes.
     */
    public void updateHeader() {
        if (message != null) {
            if (avatarView != null) {
                avatarView.setUserInfo(message.getSender());
            }
            if (senderNameView != null) {
                if (message.isGroupChat() && message.isSent() && message.getSender() != null) {
                	// The name falls back in order: the friend alias, then the member's alias in
                	// this group, then the sender's display name. An empty result at any step
                	// moves on to the next.
                	String alias = FriendManager.getInstance().getAlias(message.getSender().getUserId());
                	if (TextUtils.isEmpty(alias)) {
                        alias = GroupManager.getInstance().getMemberAlias(message.getSender().getUserId(), message.getGroupId());
                	}
                    
                	if (TextUtils.isEmpty(alias)) {
                		alias = message.getSender().getDisplayName();
                	}
                    senderNameView.setVisibility(View.VISIBLE);
                    senderNameView.setText(alias);
                } else {
                    senderNameView.setVisibility(View.GONE);
                }
            }
        }
    }

    protected abstract void bindContent();

}
