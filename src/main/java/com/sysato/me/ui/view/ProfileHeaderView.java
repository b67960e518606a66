/*
 * Profile header that inflates its own layout, sizes the avatar's border and role icon in dp, and
 * fills name, signature, location, gender icon and a public-account section from a UserInfo.
 * setUserInfo supplies the data and keeps the user, so a later avatar tap can open the user's icon
 * URL through the previewer given to setImagePreviewer. The public-account section, with follow
 * state and fan count, appears only for another user's public account.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.SexType;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.base.DisplayUtils;

public class ProfileHeaderView extends RelativeLayout {

    private ImageView genderIcon;
    private UserAvatarView avatarView;
    private TextView locationView;
    private TextView nameView;
    private TextView signatureView;
    private TextView followedView;
    private TextView fansCountView;

    private LinearLayout publicAccountFlagLayout;

    private Context context;
    private UserInfo userInfo;

    private PhotoPreviewHelper imagePreviewer;

    public ProfileHeaderView(Context context) {
        this(context, null, 0);
    }

    public ProfileHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.profile_header_view, this);

        avatarView = (UserAvatarView) findViewById(R.id.uav_profile_view_user_avatar);
        // Sizes are given in dp and converted to pixels for the current screen density.
        avatarView.setBorderWidth(DisplayUtils.dpToPx(context, 2.0F));
        avatarView.setRoleIconMargin(DisplayUtils.dpToPx(context, 6.0F));
        avatarView.setRoleIconSize(DisplayUtils.dpToPx(context, 17.0F));

        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until both a user and a previewer are set; both are checked at tap
                // time, so the order of the two setters doesn't matter.
                if (null != userInfo && null != imagePreviewer) {
                    imagePreviewer.previewHeadPhoto(userInfo.getIconUrl());
                }
            }
        });
        locationView = (TextView) findViewById(R.id.profile_view_location_info);
        genderIcon = (ImageView) findViewById(R.id.profile_view_user_gender);
        nameView = (TextView) findViewById(R.id.profile_view_user_name);
        signatureView = (TextView) findViewById(R.id.profile_view_user_signature);
        followedView = (TextView) findViewById(R.id.profile_view_is_followed);
        fansCountView = (TextView) findViewById(R.id.profile_view_public_account_fans_size);
        publicAccountFlagLayout = (LinearLayout) findViewById(R.id.profile_view_public_account_flag_text);
    }

    public void setImagePreviewer(PhotoPreviewHelper previewer) {
        imagePreviewer = previewer;
    }

    public void setUserInfo(UserInfo user) {
        // A null user is ignored, so the header keeps showing whatever user was set before.
        if (null != user) {
            userInfo = user;
            avatarView.setUserInfo(user);
            nameView.setText(user.getNickName());
            setGenderView(user);
            signatureView.setText(user.getDescription());

            // An empty or null location falls back to a placeholder string rather than a blank
            // line.
            if (TextUtils.isEmpty(user.getLocation())){
                locationView.setText(R.string.location_info_no_data);
            }else {
                locationView.setText(user.getLocation());
            }

            // The public-account section shows only when the user is a public account and its id
            // differs from the one AccountManager holds; viewing that same account hides it.
            boolean isSelf = AccountManager.getInstance().getUserId() == user.getUserId();
            if (!isSelf && user.isPublicAccount()) {
                showPublicAccountInfo(user);
            } else {
                hidePublicAccountFlag();
            }
        }
    }

    private void hidePublicAccountFlag() {
        publicAccountFlagLayout.setVisibility(GONE);
    }

    private void updateFollowedText(UserInfo userInfo) {
        // Without braces the whole if/else is the body of the null check, so a null user leaves
        // the text unchanged.
        if (null != userInfo)
            if (userInfo.isFollowed()) {
                followedView.setText(R.string.public_account_followed_text);
            } else {
                followedView.setText(R.string.public_account_no_followed_text);
            }
    }

    private void showPublicAccountInfo(UserInfo user) {
        publicAccountFlagLayout.setVisibility(VISIBLE);
        updateFollowedText(user);
        fansCountView.setText(String.valueOf(user.getFollowerCount()));
    }

    private void setGenderView(UserInfo user) {
        // The selected flag tells the two visible icons apart: false for MALE, true for FEMALE.
        // SECRET uses INVISIBLE, which keeps the icon's space in the layout; a value with no case
        // leaves the icon as the previous user left it.
        switch (SexType.valueOf(user.getGender())) {
            case MALE:
                genderIcon.setVisibility(View.VISIBLE);
                genderIcon.setSelected(false);
                break;
            case FEMALE:
                genderIcon.setVisibility(View.VISIBLE);
                genderIcon.setSelected(true);
                break;
            case SECRET:
                genderIcon.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
