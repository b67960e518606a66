/*
 * Shows a circular user thumbnail with a small role badge laid over it. Border and badge settings
 * are read from XML attributes in the constructor before initViews inflates the layout and applies
 * them, so that order matters. Each setter updates both the stored field and the live child view.
 * setUserInfo loads the thumbnail through the shared ImageLoader, skips the load when the URL
 * matches the one kept in the image's tag, and shows the badge only for public accounts.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.DisplayUtils;

public class UserAvatarView extends RelativeLayout {

    private int borderColor;
    private int borderWidth;

    private int roleIconSize;
    private int roleIconMargin;
    private Drawable roleIconDrawable;

    private CircleImageView avatarImage;
    private ImageView roleIcon;

    public UserAvatarView(Context context) {

        this(context, null);
    }

    public UserAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The attributes are read before inflation because initViews applies the loaded values to
        // the children it finds.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UserAvatarView, defStyle, 0);
        loadAttributes(typedArray);

        initViews();
    }

    public void setUserInfo(UserInfo userInfo) {

        String url = null;
        boolean ifOfficialAccount = false;
        if (userInfo != null) {
            url = userInfo.getThumbnailUrl();
            ifOfficialAccount = userInfo.isPublicAccount();
        }

        // The tag holds the last URL requested for this image. An equal URL means that load is
        // already done or running, so binding the same user again does not restart it. A null user
        // gives a null URL, and a null tag always starts a load.
        String tailUrl = (String) avatarImage.getTag();
        if (null == tailUrl || !tailUrl.equals(url)) {
            // Drops any load still pending for this image, so an earlier URL's result cannot
            // overwrite the new one.
            ImageLoader.getInstance().cancelDisplayTask(avatarImage);
            ImageLoader.getInstance().displayImage(url, avatarImage, ImageLoaderConfig.userAvatarOptions);
            avatarImage.setTag(url);
        }

        roleIcon.setVisibility(ifOfficialAccount ? View.VISIBLE : View.GONE);
    }

    public void setBorderWidth(int borderWidth) {

        this.borderWidth = borderWidth;
        avatarImage.setBorderWidth(this.borderWidth);
    }

    public void setBorderColor(int borderColor) {

        this.borderColor = borderColor;
        avatarImage.setBorderColor(this.borderColor);
    }

    public void setRoleIconSize(int roleIconSize) {

        this.roleIconSize = roleIconSize;

        LayoutParams params = (LayoutParams) roleIcon.getLayoutParams();
        // Width and height get the same pixel value, which keeps the badge square.
        params.width = params.height = this.roleIconSize;
        roleIcon.setLayoutParams(params);
    }

    public void setRoleIconMargin(int roleIconMargin) {

        this.roleIconMargin = roleIconMargin;

        LayoutParams params = (LayoutParams) roleIcon.getLayoutParams();
        params.leftMargin = this.roleIconMargin;
        params.rightMargin = this.roleIconMargin;
        params.topMargin = this.roleIconMargin;
        params.bottomMargin = this.roleIconMargin;
        roleIcon.setLayoutParams(params);
    }

    public void setRoleIconDrawable(Drawable drawable) {
        this.roleIconDrawable = drawable;
        roleIcon.setImageDrawable(roleIconDrawable);
    }

    private void initViews() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_user_avater, this, true);

        avatarImage = (CircleImageView) findViewById(R.id.civ_user_avater_icon);
        avatarImage.setBorderWidth(borderWidth);
        avatarImage.setBorderColor(borderColor);
        roleIcon = (ImageView) findViewById(R.id.iv_user_role_icon);

        LayoutParams params = (LayoutParams) roleIcon.getLayoutParams();
        params.width = params.height = roleIconSize;
        params.leftMargin = roleIconMargin;
        params.rightMargin = roleIconMargin;
        params.topMargin = roleIconMargin;
        params.bottomMargin = roleIconMargin;
        roleIcon.setLayoutParams(params);
        roleIcon.setImageDrawable(roleIconDrawable);
        // The badge starts hidden until setUserInfo sees a public account.
        roleIcon.setVisibility(GONE);
    }

    private void loadAttributes(TypedArray typedArray) {

        // Values are read by index, following the attribute order in the UserAvatarView styleable:
        // border color (white by default), border width (0), badge size (15dp converted to
        // pixels), badge margin (0) and badge drawable.
        borderColor = typedArray.getColor(0, Color.WHITE);
        borderWidth = typedArray.getDimensionPixelSize(1, 0);
        roleIconSize = typedArray.getDimensionPixelSize(2, DisplayUtils.dpToPx(getContext(), 15.0F));
        roleIconMargin = typedArray.getDimensionPixelSize(3, 0);
        roleIconDrawable = typedArray.getDrawable(4);
        // If no drawable attribute is given, the badge uses the official account icon resource.
        if (null == roleIconDrawable) {
            roleIconDrawable = this.getResources().getDrawable(R.drawable.official_account_icon);
        }
    }
}
