/*
 * Shows who liked a publish: the liker's avatar and name, the relative time of the like, and the
 * liked publish. setLikeObject resolves the liker through FriendManager's cache, falling back to
 * the user carried in the like, and stores the result for the profile-opening click handler.
 * onUserInfoUpdated refreshes the avatar and name only when the update concerns that stored user.
 */
package com.sysato.me.ui.view.listitemview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.model.response.Like;
import com.sysato.me.model.response.LikeObject;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.view.EvaluationPublishContentView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.ui.view.listener.UserInfoListener;
import com.sysato.me.util.DateUtils;

public class LikeListItemView extends RelativeLayout implements UserInfoListener {

    private UserAvatarView avatarView;
    private TextView nameText;
    private TextView timeText;
    private EvaluationPublishContentView publishContent;
    /**
     * Shared by the click handler and onUserInfoUpdated; null until setLikeObject runs.
     */
    private UserInfo userInfo;


    public LikeListItemView(Context context) {
        this(context, null, 0);
    }

    public LikeListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_like, this);

        avatarView = (UserAvatarView)findViewById(R.id.like_list_item_like_user_icon);
        // clickListener is a field initializer, so it is already assigned when initViews runs from
        // the constructor.
        avatarView.setOnClickListener(clickListener);

        nameText = (TextView)findViewById(R.id.like_list_item_like_user_name);
        nameText.setOnClickListener(clickListener);

        timeText = (TextView)findViewById(R.id.like_list_item_like_time);
        publishContent = (EvaluationPublishContentView)findViewById(R.id.like_list_item_like_publish_content);
    }

    public void setLikeObject(LikeObject likeObject) {
        Like like = likeObject.getLike();

        UserInfo userInfo = new UserInfo(like.getAuthor());

        UserInfo u = FriendManager.getInstance().getUserInfo(userInfo.getUserId());
        // A cached friend entry wins over the author data carried in the like.
        if (null == u) {
            this.userInfo = userInfo;
        } else {
            this.userInfo = u;
        }

        avatarView.setUserInfo(this.userInfo);

        nameText.setText(this.userInfo.getDisplayName());

        timeText.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(like.getCreate_time())));

        // The cast requires getFormatObject to return a Publish, which is wrapped in a new
        // PublishInfo for the publish content view.
        Publish publish = (Publish) likeObject.getFormatObject();
        publishContent.setPublish(new PublishInfo(publish));
    }

    @Override
    public void onUserInfoUpdated(UserInfo userInfo) {
        // Updates for other users are ignored; a matching one replaces the stored user, so later
        // taps open the fresh profile.
        if (userInfo.getUserId() == this.userInfo.getUserId()) {
            this.userInfo = userInfo;
            avatarView.setUserInfo(userInfo);
            nameText.setText(this.userInfo.getDisplayName());
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), FriendInfoActivity.class);
            // Sends the stored user under the user_info key, so UserInfo must be storable as an
            // intent extra.
            intent.putExtra("user_info", userInfo);
            getContext().startActivity(intent);
        }
    };

}
