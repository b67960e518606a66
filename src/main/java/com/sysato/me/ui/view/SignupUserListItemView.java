/*
 * A list row that shows a sign-up's avatar, display name and checked-in state. setSignupUser
 * copies values from the WZSignupUser. It reloads the avatar through the shared ImageLoader only
 * when the URL differs from the one remembered in the avatar's tag, so binding the same user again
 * skips the reload. Tapping the row opens FriendInfoActivity for that user.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.WZSignupUser;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;

public class SignupUserListItemView extends LinearLayout {

    private ImageLoader   imageLoader = ImageLoader.getInstance();

    private CircleImageView avatarView;
    private TextView      nameText;
    private TextView      statusText;

    private WZSignupUser  signupUser;

    public SignupUserListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SignupUserListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignupUserListItemView(Context context) {
        this(context, null);
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_signup_user, this);

        avatarView = (CircleImageView) findViewById(R.id.signup_user_head);
        nameText = (TextView) findViewById(R.id.signup_user_name);
        statusText = (TextView) findViewById(R.id.signup_user_status);

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // No navigation happens when the row has no data or the data has no user.
                if (null == signupUser || null == signupUser.getUser()) {
                    return;
                }

                Intent intent = new Intent(getContext(), FriendInfoActivity.class);
                // The user object is passed whole as the "user_info" extra.
                intent.putExtra("user_info", signupUser.getUser());
                getContext().startActivity(intent);

            }
        });
    }

    public void setSignupUser(WZSignupUser signupUser) {
        this.signupUser = signupUser;

        String avatar = null;
        String name = null;

        boolean signed = false;

        // With null data, or data without a user, avatar and name stay null and the row shows
        // empty values. When only the user is missing, signed still comes from the data.
        if (null != signupUser) {
            if (signupUser.getUser() != null) {
                avatar = signupUser.getUser()
                        .getThumbnailUrl();
                name = signupUser.getUser()
                        .getDisplayName();
            }

            signed = signupUser.getSigned();
        }

        // The tag holds the last requested avatar URL. A null avatar leaves the tag null, so such
        // a row requests a load on every bind.
        String oldTag = (String) avatarView.getTag();

        if (null == oldTag || !oldTag.equals(avatar)) {
            // Cancelling first keeps an older load from landing on this view after the new URL has
            // been requested.
            imageLoader.cancelDisplayTask(avatarView);
            imageLoader.displayImage(avatar, avatarView, ImageLoaderConfig.userAvatarOptions);

            avatarView.setTag(avatar);
        }

        nameText.setText(name);

        // The selected state mirrors the signed flag, so state-list resources on the text can
        // react to it.
        statusText.setSelected(signed);
        if (signed) {
            statusText.setText(R.string.activity_check_in_checked_in);
        } else {
            statusText.setText(R.string.activity_check_in_unchecked_in);
        }
    }

}
