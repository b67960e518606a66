/*
 * First step of third-party sign-up: it reads the same stored authorization info as the
 * registration screen and shows that account's avatar and name. It also shows a tappable
 * service-and-policy link and opens ThridPartyRegisterActivity when the user continues. If the
 * stored info yields null, the screen closes at once. Bind types 0 and 1 select different profile
 * fields; any other type shows an empty name and loads an empty image URL.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.link.span.ClickableSpanConfig;
import com.link.span.LinkClickListener;
import com.link.span.SpanUtils;
import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.DisplayOptions;
import com.sysato.me.config.PreferenceUtils;
import com.sysato.me.model.vo.ThridPartyUserInfo;
import com.sysato.me.ui.base.WZActivity;

public class ThridPartyWelcomeActivity extends WZActivity implements View.OnClickListener {

    /**
     * Shared by all instances: the avatar display options and the ImageLoader singleton.
     */
    private static DisplayImageOptions displayOptions = DisplayOptions.avatarOptions;
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    private Button backButton;
    private CircleImageView userIcon;
    private TextView userNameText;
    private Button nextButton;
    private TextView policyText;
    
	private ThridPartyUserInfo thridPartyUserInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_from_thrid_party);
        
        ThridPartyUserInfo userInfo = ThridPartyUserInfo
        		.getThridPartyUserInfo(PreferenceUtils.getString("thrid_party_auth_info"));

        if (userInfo == null) {
        	finish();
        } else {
        	thridPartyUserInfo = userInfo;
        	initViews();
        	bindUserInfo();
        }
    }
    
    private void initViews() {
    	backButton = (Button) findViewById(R.id.welcome_from_thrid_party_back_btn);
    	backButton.setOnClickListener(this);
    	
    	userIcon = (CircleImageView) findViewById(R.id.welcome_from_thrid_party_user_icon);
    	userNameText = (TextView) findViewById(R.id.welcome_from_thrid_party_user_name);
    	
    	nextButton = (Button) findViewById(R.id.welcome_from_thrid_party_next_btn);
    	nextButton.setOnClickListener(this);
    	
    	policyText = (TextView) findViewById(R.id.thrid_party_service_and_policy_info);

        setupPolicyLink();
    }

    private void setupPolicyLink() {

        SpannableStringBuilder spannableStringBuilder;
        ClickableSpanConfig spanConfig;

        String policyStr = getString(R.string.woozai_service_and_policy);
        // The link text is appended after the notice and a space, so lastIndexOf finds that final
        // copy even if the notice contains the same words; for example, "Agree to" and "Terms"
        // give "Agree to Terms", with start 9 and end 14.
        String policyInfoStr = getString(R.string.register_service_and_policy_info) + " " + policyStr;
        spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(policyInfoStr);

        int start = policyInfoStr.lastIndexOf(policyStr);
        int end = start + policyStr.length();

        spanConfig = new ClickableSpanConfig();
        spanConfig.setStart(start);
        spanConfig.setEnd(end);
        spanConfig.setText(spannableStringBuilder);
        spanConfig.setListener(linkClickListener);
        // Id 0 matches the only case that linkClickListener handles.
        spanConfig.setId(0);

        SpanUtils.addSpan(spanConfig);
        SpanUtils.apply(policyText, spannableStringBuilder,
                getResources().getColor(R.color.btn_register_normal));
    }
    
    /**
     * Opens the policy page through an implicit intent built from an action string; any other span
     * id is ignored.
     */
    private LinkClickListener linkClickListener = new LinkClickListener() {

		@Override
		public void onLinkClick(ClickableSpanConfig clickableSpanConfig) {
			switch (clickableSpanConfig.getId()) {
				case 0:
					Intent intent = new Intent("com.sysato.me.ui.activity.SERVICEPOPICY_INTRACIRCLE_MARKET");
					startActivity(intent);
					break;
				default:
					break;
			}
		}
		
	};
	
	private void bindUserInfo() {
		// These empty defaults stay in place for bind types other than 0 and 1.
		String iconUrl = "";
		String userName = "";
		
		switch (thridPartyUserInfo.getBind_type()) {
			case 0:
				iconUrl = thridPartyUserInfo.getHeadimgurl();
				userName = thridPartyUserInfo.getNickname();
				break;
				
			case 1:
				iconUrl = thridPartyUserInfo.getProfile_image_url();
				userName = thridPartyUserInfo.getScreen_name();
				break;
			default:
				break;
		}
		
		// The tag holds the last URL loaded into this view. A new load starts only when there is
		// no tag or the tag differs ignoring case. Any pending display on the view is cancelled
		// first, so only the new URL's task stays bound to it.
		String processedTag = (String) userIcon.getTag();
		if (processedTag == null || !processedTag.equalsIgnoreCase(iconUrl)) {
			imageLoader.cancelDisplayTask(userIcon);
			imageLoader.displayImage(iconUrl, userIcon, displayOptions);
			userIcon.setTag(iconUrl);
		}
		
		// The resource is a format string with one argument, filled with the user name.
		userNameText.setText(String.format(getResources().getString(R.string.thrid_party_login_welcome_user_info), userName));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.welcome_from_thrid_party_back_btn:
				finish();
				break;
			case R.id.welcome_from_thrid_party_next_btn:
				goToRegister();
				break;
			default:
				break;
		}
	}
	
	private void goToRegister() {
		// The register screen reads the stored info itself, so no extras are passed; this screen
		// is not finished and stays behind it.
		startActivity(new Intent(this, ThridPartyRegisterActivity.class));
	}

}
