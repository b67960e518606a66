/*
 * Shows one entry of a comment history: the comment's author, relative time, an optional reply-to
 * line, the text and voice parts, and the publish it was made on. setComment drives the binding
 * and resolves the author and the replied-to author through FriendManager's cache, falling back to
 * the user data carried in the comment. Voice taps are forwarded to a VoiceClickListener with this
 * view and the comment, and taps on the avatar or name open the author's profile.
 * onUserInfoUpdated redraws both names from the cache without rebinding the rest.
 */
package com.sysato.me.ui.view.listitemview;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.response.CommentObject;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.view.EvaluationPublishContentView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.ui.view.VoiceCommentView;
import com.sysato.me.ui.view.listener.UserInfoListener;
import com.sysato.me.util.DateUtils;

public class CommentHistoryListItemView extends RelativeLayout implements View.OnClickListener, UserInfoListener {

    /**
     * Lets the list owner handle voice playback; it receives the row so it can tell which item was
     * tapped.
     */
    public interface VoiceClickListener {
        void onVoiceClick(CommentHistoryListItemView whichView, Comment comment);
    }

    private UserAvatarView avatarView;
    private TextView authorNameText;
    private TextView timestampText;
    private TextView replyInfoText;
    private TextView contentText;
    private VoiceCommentView voiceContent;
    private Comment comment;
    private EvaluationPublishContentView publishContent;
    /**
     * The author as displayed, preferring the FriendManager copy; the profile-opening listener
     * sends this object.
     */
    private UserInfo userInfo;
    private VoiceClickListener clickListener = null;


    public CommentHistoryListItemView(Context context) {
        this(context, null, 0);
    }

    public CommentHistoryListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentHistoryListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    private void initViews() {
        // The two-argument inflate with a non-null root attaches the layout to this view, so the
        // lookups below find its children.
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_comment_history, this);

        avatarView = (UserAvatarView)findViewById(R.id.comment_history_list_item_comment_author_icon);
        // authorClickListener is a field initializer, which runs after the superclass constructor
        // and before initViews, so it is already assigned here.
        avatarView.setOnClickListener(authorClickListener);

        authorNameText = (TextView)findViewById(R.id.comment_history_list_item_comment_author_name);
        authorNameText.setOnClickListener(authorClickListener);

        timestampText = (TextView)findViewById(R.id.comment_history_list_item_comment_timestamp);
        replyInfoText = (TextView)findViewById(R.id.comment_history_list_item_replay_info);
        contentText = (TextView)findViewById(R.id.comment_history_list_item_text_content);
        voiceContent = (VoiceCommentView)findViewById(R.id.comment_history_list_item_voice_content);
        voiceContent.setOnClickListener(this);
        // Voice bubbles are capped at a third of the screen width.
        voiceContent.setMaxLenght(DisplayUtils.getScreenWidth(getContext()) / 3);
        publishContent = (EvaluationPublishContentView)findViewById(R.id.comment_history_list_item_publish_content);
    }

    /**
     * The publish is taken from getFormatObject with a cast, so that object must be a Publish.
     */
    public void setComment(CommentObject object) {
        this.comment = object.getComment();

        bindAuthor();

        timestampText.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(this.comment.getCreate_time())));

        // Visibility is set on both sides of each check because list rows are reused and must not
        // keep the previous comment's parts.
        if (this.comment.getParent() != null) {
            replyInfoText.setVisibility(View.VISIBLE);
            setReplyInfo(this.comment.getParent());
        } else {
            replyInfoText.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(this.comment.getText())) {
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(this.comment.getText());
        }

        if (comment.getAudio() != null) {
            voiceContent.setVisibility(View.VISIBLE);
            voiceContent.setComment(comment);
        } else {
            voiceContent.setVisibility(View.GONE);
            voiceContent.setComment(null);
        }

        Publish publish = (Publish) object.getFormatObject();
        publishContent.setPublish(new PublishInfo(publish));
    }

    private void bindAuthor() {
        // A cached friend entry wins over the author data embedded in the comment, so locally
        // known names and avatars are shown when present.
        UserInfo userInfo = new UserInfo(this.comment.getAuthor());

        UserInfo u = FriendManager.getInstance().getUserInfo(userInfo.getUserId());
        if (null == u) {
            this.userInfo = userInfo;
        } else {
            this.userInfo = u;
        }

        avatarView.setUserInfo(this.userInfo);

        authorNameText.setText(this.userInfo.getDisplayName());
    }

    private void setReplyInfo(Comment reply) {
        UserInfo userInfo = new UserInfo(reply.getAuthor());

        UserInfo u = FriendManager.getInstance().getUserInfo(userInfo.getUserId());
        if (null == u) {
            u = userInfo;
        }

        String unionNickName =  u.getDisplayName();

        String replyInfo = String.format(getContext().getString(R.string.evaluation_reply_formate_reply_A), unionNickName);

        SpannableString s = new SpannableString(replyInfo);

        // lastIndexOf finds the name as inserted by the format, so the blue span covers just the
        // name: if the formatted text were "reply to Bob", begin is 9 and end is 12.
        int beginIndex = replyInfo.lastIndexOf(unionNickName);
        int endIndex = beginIndex + unionNickName.length();
        s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.txt_blue)), beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        replyInfoText.setText(s);
    }

    public void setVoiceComment(VoiceCommentView voiceComment) {
        // Later bindings and the audio listener go to the supplied view; the click handler and
        // width cap from initViews stay on the inflated one.
        this.voiceContent = voiceComment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_history_list_item_voice_content:
                // Without a listener, voice taps do nothing here.
                if (null != clickListener) {
                    clickListener.onVoiceClick(this, comment);
                }
                break;
        }
    }

    public void setAudioPlayerListener(PlaybackTracker listener) {
        voiceContent.setAudioPlayerListener(listener);
    }

    public void setClickListener(VoiceClickListener l) {
        clickListener = l;
    }

    private View.OnClickListener authorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), FriendInfoActivity.class);
            intent.putExtra("user_info", userInfo);
            getContext().startActivity(intent);
        }
    };

    @Override
    public void onUserInfoUpdated(UserInfo userInfo) {
        // The user passed in is not used directly; both names are looked up again, and bindAuthor
        // reads the bound comment, so this must arrive only after setComment.
        bindAuthor();

        if (this.comment != null && this.comment.getParent() != null) {
            setReplyInfo(this.comment.getParent());
        }
    }

}
