/*
 * Shows one comment in a thread: the author's avatar, a name line that reads either "author:" or
 * "author, reply word, target:" with the names in blue, the relative time, the text and an
 * optional voice bubble. setComment stores the comment and calls bindComment, which resolves the
 * author and any replied-to author through FriendManager's cache before building the styled name
 * line. Voice taps go to a VoiceClickListener with this view and the comment, and avatar taps open
 * the author's profile. onUserInfoUpdated rebuilds only the avatar and name line.
 */
package com.sysato.me.ui.view.listitemview;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.ui.view.VoiceCommentView;
import com.sysato.me.ui.view.listener.UserInfoListener;
import com.sysato.me.util.DateUtils;

public class CommentListItemView extends LinearLayout implements View.OnClickListener, UserInfoListener {

    public interface VoiceClickListener {
        void onVoiceClick(CommentListItemView whichView, Comment comment);
    }

    private UserAvatarView avatarView;
    private TextView authorText;
    private TextView contentText;
    private TextView timeText;
    private VoiceCommentView voiceContent;

    private Comment comment;
    /**
     * Users resolved by the last bindComment; replyUserInfo changes only when the comment has a
     * parent.
     */
    private UserInfo authorInfo;
    private UserInfo replyUserInfo;

    private VoiceClickListener clickListener = null;

    public CommentListItemView(Context context) {
        this(context, null, 0);
    }

    public CommentListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentListItemView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        initViews();
    }

    public void setAudioPlayerListener(PlaybackTracker listener) {
        voiceContent.setAudioPlayerListener(listener);
    }

    /**
     * An overload taking the voice listener, not View's own setOnClickListener; the View listener
     * on the voice bubble is this view itself.
     */
    public void setOnClickListener(VoiceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Must precede onUserInfoUpdated, because bindComment reads the stored comment.
     */
    public void setComment(Comment comment) {
        this.comment = comment;

        bindComment();

        timeText.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(this.comment.getCreate_time())));

        if (TextUtils.isEmpty(this.comment.getText())) {
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(this.comment.getText());
        }

        // Both branches set visibility and the voice view's comment because rows are reused.
        if (this.comment.getAudio() == null) {
            voiceContent.setVisibility(View.GONE);
            voiceContent.setComment(null);
        } else {
            voiceContent.setVisibility(View.VISIBLE);
            voiceContent.setComment(comment);
        }
    }

    public Comment getComment() {
        return comment;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_comment_list_item, this, true);
        avatarView = (UserAvatarView)findViewById(R.id.comment_list_item_author_icon);
        // The avatar opens whatever authorInfo holds at tap time, so a later rebind also changes
        // the profile opened.
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserInfo(authorInfo);
            }
        });
        authorText = (TextView)findViewById(R.id.comment_list_item_author_tv);
        contentText = (TextView)findViewById(R.id.comment_list_item_text_content);
        timeText = (TextView)findViewById(R.id.comment_list_item_time_tv);
        voiceContent = (VoiceCommentView)findViewById(R.id.comment_list_item_voice_content);
        voiceContent.setOnClickListener(this);
        // Voice bubbles are capped at a third of the screen width.
        voiceContent.setMaxLenght(DisplayUtils.getScreenWidth(getContext()) / 3);
    }

    private void bindComment() {
        UserInfo userInfo = new UserInfo(this.comment.getAuthor());
        // A cached friend entry overrides the author data embedded in the comment.
        UserInfo u = FriendManager.getInstance().getUserInfo(userInfo.getUserId());
        if (null == u) {
            authorInfo = userInfo;
        } else {
            authorInfo = u;
        }
        avatarView.setUserInfo(authorInfo);

        String unionNickName = authorInfo.getDisplayName();

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (this.comment.getParent() != null) {
            userInfo = new UserInfo(this.comment.getParent().getAuthor());
            u = FriendManager.getInstance().getUserInfo(userInfo.getUserId());
            if (null == u) {
                replyUserInfo = userInfo;
            } else {
                replyUserInfo = u;
            }
            // The colon ends the target's name and falls inside its blue span.
            String nickName = replyUserInfo.getDisplayName() + ":";

            String replyInfo = getContext().getString(R.string.evaluation_reply_formate_B_reply_A);

            builder.append(unionNickName);
            builder.append(" ");
            builder.append(replyInfo);
            builder.append(" ");
            builder.append(nickName);

            // Example: author "Ann", reply word "reply" and target "Bob" build "Ann reply Bob:";
            // the first span covers 0 to 3 and the second 10 to 14.
            int beginIndex = 0;
            int endIndex = unionNickName.length();
            // SPAN_INCLUSIVE_INCLUSIVE extends the colour to text inserted at either edge of the
            // span.
            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.txt_blue)), beginIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // skip the author name, the reply word and the two separating spaces
            beginIndex = endIndex + 1 + replyInfo.length() + 1;
            endIndex = beginIndex + nickName.length();
            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.txt_blue)), beginIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            // Without a parent only the author is shown, followed by a colon that stays outside
            // the blue span.
            builder.append(unionNickName + ":");

            int beginIndex = 0;
            int endIndex = unionNickName.length();
            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.txt_blue)), beginIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        authorText.setText(builder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_list_item_voice_content:
                if (null != clickListener) {
                    // With no listener set, voice taps are ignored.
                    clickListener.onVoiceClick(this, comment);
                }
                break;
        }
    }

    private void openUserInfo(UserInfo userInfo) {
        Intent intent = new Intent(getContext(), FriendInfoActivity.class);
        intent.putExtra("user_info", userInfo);
        getContext().startActivity(intent);
    }

    @Override
    public void onUserInfoUpdated(UserInfo userInfo) {
        // Rebuilds the avatar and name line from the cache on any update, whichever user changed;
        // the time, text and voice stay as bound.
        bindComment();
    }
}
