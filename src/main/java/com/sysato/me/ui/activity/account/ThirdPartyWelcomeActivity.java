/*
 * Welcomes a user arriving from a third-party login by showing their avatar and nickname, with a
 * tappable service-and-policy link. Tapping next starts ThirdPartyRegisterActivity with the same
 * account info; this screen is not finished, so back returns here. The account info comes from
 * saved state or the intent. The analytics event is sent only when it is read from the intent, so
 * a recreation does not count it twice.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.text.clickable.ClickableRange;
import com.text.clickable.ClickableSpanHelper;
import com.text.clickable.OnRangeClickListener;
import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.ThirdPartyUserInfo;
import com.sysato.me.ui.activity.setting.ServicePolicyActivity;
import com.sysato.me.ui.base.WZActivity;

public class ThirdPartyWelcomeActivity extends WZActivity implements View.OnClickListener {

    /**
     * Static, so every instance shares one image loader and one set of avatar display options.
     */
    private static DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    private Button backBtn;
    private Button registerBtn;
    private CircleImageView avatarImage;
    private TextView introText;
    private TextView serviceText;
    private ThirdPartyUserInfo thirdPartyUserInfo;

    /**
     * Range id 0 is the policy link built in setupServiceText and opens ServicePolicyActivity; any
     * other id does nothing.
     */
    private OnRangeClickListener serviceClickListener = new OnRangeClickListener() {
        @Override
        public void onClick(ClickableRange range) {
            switch (range.getId()) {
                case 0: {
                    Intent intent = new Intent(ThirdPartyWelcomeActivity.this.getBaseContext(), ServicePolicyActivity.class);
                    ThirdPartyWelcomeActivity.this.startActivity(intent);
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_from_third_party);

        if (savedInstanceState != null) {
            thirdPartyUserInfo = (ThirdPartyUserInfo) savedInstanceState.getSerializable("third_party_user_info");
        } else {
            thirdPartyUserInfo = (ThirdPartyUserInfo) getIntent().getSerializableExtra("third_party_user_info");

            if(thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.WECHAT) {
                EventTracker.trackWechatRegister(this.getBaseContext(), EventTracker.WechatRegisterEvent.WECHAT_REGISTER_GET_AUTH);
            } else if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.QQ) {
                EventTracker.trackQqRegister(this.getBaseContext(), EventTracker.QqRegisterEvent.QQ_REGISTER_GET_AUTH);
            } else if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.WEIBO) {
                EventTracker.trackSinaRegister(this.getBaseContext(), EventTracker.SinaRegisterEvent.SINA_REGISTER_GET_AUTH);
            }
        }

        if (thirdPartyUserInfo == null) {
            finish();
        } else {
            clearLoadingState();
            showUserInfo();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("third_party_user_info", thirdPartyUserInfo);
    }

    private void clearLoadingState() {
        // Back Button
        backBtn = (Button) this.findViewById(R.id.welcome_from_third_party_back_btn);
        backBtn.setOnClickListener(this);

        // Avatar Image
        avatarImage = (CircleImageView) this.findViewById(R.id.welcome_from_third_party_user_icon);

        // Text
        introText = (TextView) this.findViewById(R.id.welcome_from_third_party_user_name);

        registerBtn = (Button) this.findViewById(R.id.welcome_from_third_party_next_btn);
        registerBtn.setOnClickListener(this);

        serviceText = (TextView) this.findViewById(R.id.third_party_service_and_policy_info);
        setupServiceText();
    }

    /**
     * The policy text is appended after the info text and a space, and lastIndexOf finds where it
     * starts. For example, with info "Agree to" and policy "Terms", fullText is "Agree to Terms",
     * start is 9 and end is 9 + 5 = 14. The range is registered with ClickableSpanHelper, then
     * applied to serviceText in the given color.
     */
    private void setupServiceText() {
        String policyText = getString(R.string.woozai_service_and_policy);
        String fullText = getString(R.string.register_service_and_policy_info) + " " + policyText;

        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(fullText);

        // Make the policy part at the end clickable
        int start = fullText.lastIndexOf(policyText);
        int end = policyText.length() + start;

        ClickableRange range = new ClickableRange();
        range.setStart(start);
        range.setEnd(end);
        range.setText(span);
        range.setOnClickListener(serviceClickListener);
        range.setId(0);

        ClickableSpanHelper.addRange(range);
        ClickableSpanHelper.applyTo(serviceText, span, getResources().getColor(R.color.orange_button_pressed));
    }

    /**
     * The view's tag holds the last avatar url it loaded, and the tag comparison ignores case. A
     * matching tag skips the reload; otherwise any pending load is cancelled first, so an older
     * request cannot replace the new image.
     */
    private void showUserInfo() {
        String avatarUrl = thirdPartyUserInfo.getAvatarUrl();
        String nickname = thirdPartyUserInfo.getNickname();

        // Only reload the avatar when the url changed
        String tag = (String) avatarImage.getTag();
        if (tag == null || !tag.equalsIgnoreCase(avatarUrl)) {
            imageLoader.cancelDisplayTask(avatarImage);
            imageLoader.displayImage(avatarUrl, avatarImage, displayOptions);
            avatarImage.setTag(avatarUrl);
        }

        // The nickname is filled into the format string of the welcome resource.
        introText.setText(String.format(getResources().getString(R.string.third_party_login_welcome_user_info), nickname));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_from_third_party_back_btn: {
                this.finish();
                break;
            }

            case R.id.welcome_from_third_party_next_btn: {
                goRegister();
                break;
            }
        }
    }

    private void goRegister() {
        Intent intent = new Intent(this, ThirdPartyRegisterActivity.class);
        intent.putExtra("third_party_user_info", thirdPartyUserInfo);
        this.startActivity(intent);
    }
}
