/*
 * Drives the sign-in screen. A two-page pager switches between phone-plus-verification-code login
 * and username-plus-password login, and three buttons start QQ, WeChat or Weibo OAuth through the
 * Umeng social service. Phone, password and third-party logins, code requests and third-party
 * registration are handed to the AccountManager singleton. LoginHandler, registered as its
 * listener, receives the outcomes as Messages and then dismisses the loading indicator, shows
 * errors, starts the 60-second resend countdown or opens HomeActivity and finishes. Login mode,
 * last phone and last account are kept in PreferenceStore so restoreSavedLogin can refill the
 * form, and a first-run guide pager and a server-upgrading receiver complete the screen.
 */
package com.sysato.me.ui.activity.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;
import com.viewpagerindicator.IconPageIndicator;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.api.base.TimeRange;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.CheckinOutOfApp;
import com.sysato.me.model.vo.ThirdPartyUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.activity.common.ServerUpgradingDialogActivity;
import com.sysato.me.ui.activity.common2.AccountErrorInfo;
import com.sysato.me.ui.adapter.ImageGuideAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.EditTextHelper;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Deprecation warnings are suppressed because the pager code uses the older View-based
 * PagerAdapter overloads and setOnPageChangeListener.
 */
@SuppressWarnings("deprecation")
public class LoginActivity extends WZActivity implements View.OnClickListener {
    /**
     * Runs on the Timer's background thread once per second, so every UI change is posted to
     * getCodeButton rather than made directly. LoginHandler sets remainingSeconds to 60 before
     * scheduling. The ticks at 0 through 59 seconds count it down to zero, and the tick at 60
     * seconds sees zero, restores the button and stops the timer.
     */
    private class CountdownTask extends TimerTask {
        private int remainingSeconds;

        @Override
        public void run() {
            if (remainingSeconds == 0) {
                getCodeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText(R.string.get_verify_code);
                    }
                });

                // Cancelling from inside the task stops further ticks, and nulling the field marks
                // that no countdown is running, which the phone TextWatcher checks before enabling
                // the button.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
            } else {
                getCodeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        getCodeButton.setText(String.format(
                                getString(R.string.time_countdown), remainingSeconds));
                    }
                });

                remainingSeconds--;
            }
        }
    }

    /**
     * Serves the two login forms from choiceViews; a page's position in that list is its pager
     * index, which matches the LoginMode ordinals (phone form first, password form second).
     */
    private class ChoicePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return choiceViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(choiceViews.get(position));

            return choiceViews.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }
    }

    private class ChoicePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Maps the swiped-to page back to a LoginMode, updates the tabs and persists the choice
         * under login_choice. A position other than 0 or 1 returns without changing anything.
         * selectLoginMode skips setCurrentItem here because the pager already shows that page.
         */
        @Override
        public void onPageSelected(int position) {
            LoginMode loginMode = LoginMode.PHONE_QUICK_LOGIN;
            switch (position) {
                case 0:
                    loginMode = LoginMode.PHONE_QUICK_LOGIN;
                    break;

                case 1:
                    loginMode = LoginMode.PASSWORD_LOGIN;
                    break;

                default:
                    return;
            }

            selectLoginMode(loginMode);
            PreferenceStore.putInt("login_choice", loginMode.ordinal());
        }
    }

    /**
     * Ordinals double as pager positions and as the stored login_choice value, so reordering the
     * constants changes both meanings.
     */
    private static enum LoginMode {
        PHONE_QUICK_LOGIN,
        PASSWORD_LOGIN,
    }

    /**
     * Each row is one guide page: the title drawable at index 0 and the body image at index 1.
     */
    private static final int[][] guidePages = new int[][] {
            { R.drawable.app_introductory_title_1, R.drawable.app_introductory_img_1 },
            { R.drawable.app_introductory_title_2, R.drawable.app_introductory_img_2 },
            { R.drawable.app_introductory_title_3, R.drawable.app_introductory_img_3 },
            { R.drawable.app_introductory_title_4, R.drawable.app_introductory_img_4 } };

    /**
     * Parallel to guidePages and indexed the same way; only the last of the four pages shows the
     * start button.
     */
    private static final boolean[] guideShowStartButton = { false, false, false, true };

    private EditText phoneInput;
    private TextView getCodeButton;
    private EditText verifyCodeInput;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * Singleton obtained in onCreate; loginHandler is added to it there and removed in onDestroy.
     */
    AccountManager accountManager;

    private RelativeLayout guideLayout;
    private ViewPager guideViewPager;
    private IconPageIndicator guideIndicator;
    private ImageGuideAdapter guideAdapter;
    private LoginHandler loginHandler;
    private ViewPager choiceViewPager;
    private List<View> choiceViews;
    private TextView quickLoginTab;
    private ImageView quickLoginIcon;
    private TextView passwordLoginTab;
    private ImageView passwordLoginIcon;

    private UMSocialService socialService;

    /**
     * Non-null only while a resend countdown is running; the phone TextWatcher keeps the get-code
     * button disabled until it is null again.
     */
    private Timer countdownTimer;
    private CountdownTask countdownTask;

    private UpgradingReceiver upgradingReceiver;

    /**
     * Order matters here. The handler is registered before any request can be made, and initViews
     * must run before restoreSavedLogin because the latter writes into the inflated inputs and
     * tabs. Auto-login comes last, so a user who is already signed in goes straight to
     * HomeActivity without seeing the guide.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.accountManager = AccountManager.getInstance();
        this.loginHandler = new LoginHandler();
        this.accountManager.addListener(this.loginHandler);

        setContentView(R.layout.activity_login);
        // Umeng service used for OAuth, for fetching platform profiles and for routing SSO results
        // in onActivityResult.
        socialService = new ShareHelper().getLoginService(this);

        initViews();

        restoreSavedLogin();

        this.upgradingReceiver = new UpgradingReceiver();
        IntentFilter filter = new IntentFilter("com.sysato.me.broadcast.SERVER_UPGRADING");
        // Priority 2 places this receiver ahead of lower-priority receivers when the broadcast is
        // sent as an ordered broadcast.
        filter.setPriority(2);
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps are not delivered to it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.upgradingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.upgradingReceiver, filter);
        }

        // The return value of clearLoadingState is ignored; the call only decides whether the
        // first-run guide is shown.
        if (!tryAutoLogin()) {
            clearLoadingState();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate, the AccountManager listener and the
        // broadcast receiver.
        this.accountManager.removeListener(this.loginHandler);

        this.unregisterReceiver(this.upgradingReceiver);

        super.onDestroy();
    }

    private boolean clearLoadingState() {
        // The flag is stored as a string. Boolean.valueOf yields true only for "true" in any
        // letter case, so the "true" default shows the guide when nothing has been stored yet.
        boolean firstLogin = Boolean.valueOf(PreferenceStore.getStringWithDefault("woozai_account_first_login", "true"));
        if (firstLogin) {
            showUserGuide();
        }
        return firstLogin;
    }

    private void showUserGuide() {
        // The flag is cleared before the guide is built, so the guide appears only once even if
        // the user leaves before pressing the start button.
        PreferenceStore.putString("woozai_account_first_login", "false");

        this.guideLayout.setVisibility(View.VISIBLE);

        ArrayList<View> guideViews = new ArrayList<View>();

        for (int i = 0; i < guidePages.length; ++i) {
            int[] icons = guidePages[i];
            View page = this.getLayoutInflater().inflate(R.layout.user_guide_page, null);
            ImageView title = (ImageView) page.findViewById(R.id.user_guide_title);
            title.setImageResource(icons[0]);
            ImageView image = (ImageView) page.findViewById(R.id.user_guide_image);
            image.setImageResource(icons[1]);

            // On the last page the button records the introductory-view event and hides the guide
            // layout; the other three pages hide the button.
            View startButton = page.findViewById(R.id.user_guide_start_use_btn);
            if (guideShowStartButton[i]) {
                startButton.setVisibility(View.VISIBLE);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.trackIntroductoryView();
                        LoginActivity.this.guideLayout.setVisibility(View.GONE);
                    }
                });
            } else {
                startButton.setVisibility(View.GONE);
            }

            guideViews.add(page);
        }

        // The guide pager and indicator are looked up here rather than in initViews, so they stay
        // null unless the guide has been shown.
        this.guideAdapter = new ImageGuideAdapter(guideViews);
        this.guideViewPager = (ViewPager) this.findViewById(R.id.user_guide_view_pager);
        this.guideViewPager.setAdapter(this.guideAdapter);
        this.guideIndicator = (IconPageIndicator) this.findViewById(R.id.user_guide_indicator);
        this.guideIndicator.setViewPager(this.guideViewPager);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Refills the saved mode, phone and account when the activity is brought back with a new
        // intent.
        restoreSavedLogin();
    }

    private void initViews() {
        this.findViewById(R.id.ll_login_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch continue to the touched child views after the
                // keyboard is hidden.
                hideKeyboard();
                return false;
            }
        });

        quickLoginTab = (TextView) this.findViewById(R.id.tv_login_choice_quick_login);
        quickLoginTab.setOnClickListener(this);
        passwordLoginTab = (TextView) this.findViewById(R.id.tv_login_choice_pwd_login);
        passwordLoginTab.setOnClickListener(this);

        quickLoginIcon = (ImageView) this.findViewById(R.id.iv_login_choice_icon_1);
        passwordLoginIcon = (ImageView) this.findViewById(R.id.iv_login_choice_icon_2);

        // List order defines page positions and must stay phone first, password second to match
        // the LoginMode ordinals.
        choiceViews = new ArrayList<View>();
        View phoneQuickLoginView = createPhoneLoginView();
        choiceViews.add(phoneQuickLoginView);
        View passwordLoginView = createPasswordLoginView();
        choiceViews.add(passwordLoginView);

        choiceViewPager = (ViewPager) this.findViewById(R.id.vp_login_choice);
        ChoicePagerAdapter adapter = new ChoicePagerAdapter();
        choiceViewPager.setAdapter(adapter);
        choiceViewPager.setOnPageChangeListener(new ChoicePageChangeListener());

        this.findViewById(R.id.tv_login_register).setOnClickListener(this);
        this.findViewById(R.id.tv_login_login).setOnClickListener(this);
        this.findViewById(R.id.tv_login_find_password).setOnClickListener(this);

        guideLayout = (RelativeLayout) this.findViewById(R.id.login_user_guide);

        this.findViewById(R.id.iv_login_wechat_login).setOnClickListener(this);
        this.findViewById(R.id.iv_login_qq_login).setOnClickListener(this);
        this.findViewById(R.id.iv_login_weibo_login).setOnClickListener(this);
    }

    private void selectLoginMode(LoginMode loginMode) {
        // The guard avoids re-setting the page when the call comes from onPageSelected, where the
        // pager is already on that item.
        if (choiceViewPager.getCurrentItem() != loginMode.ordinal()) {
            choiceViewPager.setCurrentItem(loginMode.ordinal());
        }

        switch (loginMode) {
            case PHONE_QUICK_LOGIN:
                quickLoginTab.setSelected(true);
                quickLoginIcon.setVisibility(View.VISIBLE);

                passwordLoginTab.setSelected(false);
                passwordLoginIcon.setVisibility(View.INVISIBLE);

                break;

            case PASSWORD_LOGIN:
                quickLoginTab.setSelected(false);
                quickLoginIcon.setVisibility(View.INVISIBLE);

                passwordLoginTab.setSelected(true);
                passwordLoginIcon.setVisibility(View.VISIBLE);

                break;
        }
    }

    private View createPhoneLoginView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View loginView = inflater.inflate(R.layout.layout_phone_quick_login, null);
        phoneInput = (EditText) loginView.findViewById(R.id.et_login_phone);

        getCodeButton = (TextView) loginView.findViewById(R.id.tv_login_get_code);
        getCodeButton.setOnClickListener(this);
        verifyCodeInput = (EditText) loginView.findViewById(R.id.et_login_verify_code);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneNumber = phoneInput.getText().toString().trim();

                // the button stays disabled while a countdown is running
                if (PhoneUtils.isValidPhone(phoneNumber) && countdownTimer == null) {
                    getCodeButton.setEnabled(true);
                } else {
                    getCodeButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Done, or an Enter key release, submits only when both fields have text and otherwise
        // just hides the keyboard. Returning true consumes every editor action, including Enter
        // key-down events.
        verifyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (phoneInput.getText().toString().trim().length() > 0
                            && verifyCodeInput.getText().toString().trim().length() > 0) {
                        submitPhoneLogin();
                    } else {
                        hideKeyboard();
                    }
                }
                return true;
            }
        });

        return loginView;
    }

    private View createPasswordLoginView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View loginView = inflater.inflate(R.layout.layout_password_login, null);
        usernameInput = (EditText) loginView.findViewById(R.id.et_login_username);
        passwordInput = (EditText) loginView.findViewById(R.id.ev_login_password);

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextHelper.stripNonAscii(passwordInput, s.toString());
            }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The username is trimmed before the emptiness check but the password is not,
                    // so a password made only of spaces counts as entered; submitPasswordLogin
                    // applies the same rule.
                    if (usernameInput.getText().toString().trim().length() > 0
                            && passwordInput.getText().toString().length() > 0) {
                        submitPasswordLogin();
                    } else {
                        hideKeyboard();
                    }
                }
                return true;
            }
        });

        return loginView;
    }

    private void restoreSavedLogin() {

        // Only a stored value of 1 selects password login, and the default is 1, so password login
        // is the mode on first run; a stored 0 selects phone quick login.
        LoginMode savedLoginMode = PreferenceStore.getInt2("login_choice", LoginMode.PASSWORD_LOGIN.ordinal()) == 1 ?
                LoginMode.PASSWORD_LOGIN : LoginMode.PHONE_QUICK_LOGIN;
        selectLoginMode(savedLoginMode);

        String phones = PreferenceStore.getString2("phone_quick_login");
        String account = PreferenceStore.getString2("woozai_logged_account");
        if (!TextUtils.isEmpty(phones)) {
            // setText fires the phone TextWatcher, but the explicit setEnabled(true) that follows
            // decides the button's final state.
            phoneInput.setText(phones);
            phoneInput.setSelection(phoneInput.getText().toString().length());
            getCodeButton.setEnabled(true);
        } else {
            getCodeButton.setEnabled(false);
        }

        if (!TextUtils.isEmpty(account)) {
            usernameInput.setText(account);
            usernameInput.setSelection(usernameInput.getText().toString().length());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_login_choice_quick_login:
                selectLoginMode(LoginMode.PHONE_QUICK_LOGIN);
                PreferenceStore.putInt("login_choice", LoginMode.PHONE_QUICK_LOGIN.ordinal());

                break;

            case R.id.tv_login_choice_pwd_login:
                selectLoginMode(LoginMode.PASSWORD_LOGIN);
                PreferenceStore.putInt("login_choice", LoginMode.PASSWORD_LOGIN.ordinal());

                break;

            case R.id.tv_login_login:
                // The quick-login tab's selected state, set by selectLoginMode, decides which form
                // the shared login button submits.
                if (quickLoginTab.isSelected()) {
                    submitPhoneLogin();
                } else {
                    submitPasswordLogin();
                }
                break;

            case R.id.tv_login_register: {
                Intent intent = new Intent();
                intent.setAction("com.sysato.me.ui.activity.REGISTER_INTRACIRCLE_MARKET");
                // Request code 9001 is matched in onActivityResult, where result code 9101 carries
                // the newly registered user.
                startActivityForResult(intent, 9001);
                break;
            }

            case R.id.tv_login_find_password: {
                Intent intent = new Intent();
                intent.setAction("com.sysato.me.ui.activity.account.FINDPASSWORD_INTRACIRCLE_MARKET");
                startActivity(intent);
                break;
            }
            case R.id.iv_login_wechat_login: {
                startThirdPartyLogin(SHARE_MEDIA.WEIXIN);
                break;
            }
            case R.id.iv_login_qq_login: {
                startThirdPartyLogin(SHARE_MEDIA.QQ);
                break;
            }
            case R.id.iv_login_weibo_login: {
                startThirdPartyLogin(SHARE_MEDIA.SINA);
                break;
            }

            case R.id.tv_login_get_code:
                requestVerifyCode();
                break;
        }
    }

    /**
     * Weibo is always treated as installed. Any platform other than QQ, WeChat and Weibo returns
     * false with no toast, which makes startThirdPartyLogin stop silently.
     */
    private boolean isThirdPartyAppInstalled(SHARE_MEDIA platform) {
        boolean installed = false;
        // SSO handlers are looked up by their request codes
        if (SHARE_MEDIA.QQ.equals(platform)) {
            UMSsoHandler ssoHandler =
                    this.socialService.getConfig().getSsoHandler(5658);
            installed = ssoHandler.isClientInstalled();

            if (!installed) {
                ToastUtils.showToast(R.string.third_party_no_qq_app);
            }
        } else if (SHARE_MEDIA.WEIXIN.equals(platform)) {
            UMSsoHandler ssoHandler = this.socialService.getConfig().getSsoHandler(10086);
            installed = ssoHandler.isClientInstalled();

            if (!installed) {
                ToastUtils.showToast(R.string.third_party_no_wechat_app);
            }
        } else if (SHARE_MEDIA.SINA.equals(platform)) {
            installed = true;
        }

        return installed;
    }

    private void startThirdPartyLogin(final SHARE_MEDIA platform) {
        if (!isThirdPartyAppInstalled(platform)) {
            return;
        }

        // The loading indicator stays until one of the callbacks below dismisses it; for WeChat it
        // is dismissed as soon as authorization starts.
        showLoading();

        socialService.doOauthVerify(this, platform, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                if (SHARE_MEDIA.WEIXIN.equals(platform)) {
                    dismissLoading();
                }
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                dismissLoading();
                ToastUtils.showToast(LoginActivity.this.getResources().getString(
                        R.string.login_failed));
            }

            @Override
            public void onComplete(Bundle bundle, SHARE_MEDIA platform) {
                dismissLoading();

                // Loading is dismissed first, and fetchThirdPartyUserInfo shows it again when the
                // flow goes on to fetch the profile.
                handleThirdPartyAuth(bundle, platform);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                dismissLoading();
            }
        });
    }

    /**
     * Only QQ, WeChat and Weibo map to a ThirdPartyUserInfo type; any other platform returns
     * silently. The uid from the OAuth bundle becomes the openid, and a null bundle or empty uid
     * ends the flow with a failure toast.
     */
    private void handleThirdPartyAuth(Bundle bundle, SHARE_MEDIA platform) {
        ThirdPartyUserInfo userInfo = new ThirdPartyUserInfo();
        if (SHARE_MEDIA.QQ.equals(platform)) {
            userInfo.setType(ThirdPartyUserInfo.Type.QQ);
        } else if (SHARE_MEDIA.WEIXIN.equals(platform)) {
            userInfo.setType(ThirdPartyUserInfo.Type.WECHAT);
        } else if (SHARE_MEDIA.SINA.equals(platform)) {
            userInfo.setType(ThirdPartyUserInfo.Type.WEIBO);
        } else {
            return;
        }

        if (bundle != null && !TextUtils.isEmpty(bundle.getString("uid"))) {
            userInfo.setOpenid(bundle.getString("uid"));
            fetchThirdPartyUserInfo(platform, userInfo);
        } else {
            ToastUtils.showToast(LoginActivity.this.getResources().getString(
                    R.string.login_failed));
        }
    }

    /**
     * Fills nickname and avatar from the platform profile using each platform's own keys: WeChat
     * uses nickname and headimgurl and adds unionid, while QQ and Weibo share screen_name and
     * profile_image_url. A missing key leaves that field unset. After the login request is sent,
     * the loading indicator stays shown until LoginHandler receives the third-party login result.
     */
    private void fetchThirdPartyUserInfo(SHARE_MEDIA platform, final ThirdPartyUserInfo userInfo) {
        showLoading();
        socialService.getPlatformInfo(this, platform, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                // Only status 200 with a non-null map proceeds; any other status ends the flow
                // with a failure toast.
                if (status == 200 && info != null) {
                    switch (userInfo.getType()) {
                        case WECHAT:
                            if (info.containsKey("nickname")) {
                                userInfo.setNickname(info.get("nickname").toString());
                            }

                            if (info.containsKey("headimgurl")) {
                                userInfo.setAvatarUrl(info.get("headimgurl").toString());
                            }
                            if (info.containsKey("unionid")) {
                                userInfo.setUnionid(info.get("unionid").toString());
                            }
                            break;

                        case QQ:
                            if (info.containsKey("screen_name")) {
                                userInfo.setNickname(info.get("screen_name").toString());
                            }

                            if (info.containsKey("profile_image_url")) {
                                userInfo.setAvatarUrl(info.get("profile_image_url").toString());
                            }
                            break;

                        case WEIBO:
                            if (info.containsKey("screen_name")) {
                                userInfo.setNickname(info.get("screen_name").toString());
                            }

                            if (info.containsKey("profile_image_url")) {
                                userInfo.setAvatarUrl(info.get("profile_image_url").toString());
                            }
                            break;

                        default:
                            break;
                    }

                    accountManager.loginByThirdParty(userInfo);
                } else {
                    dismissLoading();
                    ToastUtils.showToast(LoginActivity.this.getResources().getString(
                            R.string.login_failed));
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * At most one share extra is forwarded, in the priority order publish id, group id, check-in
     * info. For example, an intent carrying both a publish id and a group id passes on only the
     * publish id.
     */
    private void openHomeAndFinish() {
        String sharePublishId = this.getIntent().getStringExtra("share_publish_id");
        String shareGroupId = this.getIntent().getStringExtra("share_group_id");
        CheckinOutOfApp shareCheckinInfo = (CheckinOutOfApp) this.getIntent().
                getSerializableExtra("share_checkin_info");

        Intent intent = new Intent(this, HomeActivity.class);
        if (!TextUtils.isEmpty(sharePublishId)) {
            intent.putExtra("share_publish_id", sharePublishId);
        } else if (!TextUtils.isEmpty(shareGroupId)) {
            intent.putExtra("share_group_id", shareGroupId);
        } else if (shareCheckinInfo != null) {
            intent.putExtra("share_checkin_info", shareCheckinInfo);
        }

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setHomePageIndex(0);
        appSettings.saveToPreferences();

        this.startActivity(intent);
        // Finishing removes the login screen from the back stack, so pressing back in HomeActivity
        // does not return here.
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is first offered to the Umeng SSO handler registered for that request code.
        // Codes with no handler get null and skip this step, so the register result below is
        // unaffected.
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case 9001:
                if (resultCode == 9101) {
                    UserInfo userInfo = (UserInfo) data.getSerializableExtra("user_info");
                    if (userInfo == null) {
                        break;
                    }

                    // The phone number is preferred as the login account; the email is used only
                    // when the phone is empty.
                    String account = userInfo.getPhone();
                    if (TextUtils.isEmpty(account)) {
                        account = userInfo.getEmail();
                    }

                    PreferenceStore.putString("woozai_logged_account", account);

                    usernameInput.setText(account);
                    usernameInput.setSelection(usernameInput.getText().toString().length());

                    // The icon id is passed to AccountManager only when present; the home screen
                    // opens either way.
                    String imageId = data.getStringExtra("user_icon");
                    if (!TextUtils.isEmpty(imageId)) {
                        accountManager.updateUserInfo(userInfo, imageId);
                    }

                    openHomeAndFinish();
                }
                break;
        }
    }

    /**
     * A non-null current user means a session already exists, so the login form is skipped, the
     * activity finishes and the method returns true.
     */
    private boolean tryAutoLogin() {
        boolean isLoggedIn = false;
        UserInfo currentUser = accountManager.getCurrentUser();
        if (currentUser != null) {
            this.openHomeAndFinish();
            isLoggedIn = true;
        }
        return isLoggedIn;
    }

    private void requestVerifyCode() {
        showLoading();

        // Disabling first prevents repeated requests; LoginHandler later starts the countdown on
        // 700016 or re-enables the button on 700017.
        getCodeButton.setEnabled(false);

        accountManager.sendVerifyCode(phoneInput.getText().toString().trim(),
                AccountManager.AuthScene.COMMON);
    }

    private void submitPhoneLogin() {
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(R.string.alert_info_can_not_login_without_phone_num);
            return;
        }

        String verifyCode = verifyCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(R.string.alert_info_can_not_login_without_verify_code);
            return;
        }

        hideKeyboard();

        // The phone is saved before the request, so restoreSavedLogin refills it even when the
        // login then fails.
        PreferenceStore.putString("phone_quick_login", phone);

        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(verifyCode)) {
            showLoading();
            // Phone quick login goes through loginWithPassword with a null password and the code
            // as the third argument; password login passes the opposite pair.
            this.accountManager.loginWithPassword(phone, null, verifyCode);
        }
    }

    private void submitPasswordLogin() {
        String username = usernameInput.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastUtils.showToast(R.string.alert_info_can_not_login_without_username);
            return;
        }

        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(R.string.alert_info_can_not_login_without_password);
            return;
        }

        hideKeyboard();

        // The account is saved before the result is known, so restoreSavedLogin can refill it
        // whether or not the login succeeds.
        PreferenceStore.putString("woozai_logged_account", username);

        showLoading();
        this.accountManager.loginWithPassword(username, password, (String) null);
    }

    /**
     * Reached from LoginHandler when third-party login reports error 2000003. It records the
     * per-platform analytics event and then registers with the same profile, and the outcome
     * arrives as 700025 or 700026. The loading indicator shown for the login stays up through
     * registration.
     */
    private void startThirdPartyRegister(ThirdPartyUserInfo userInfo) {
        if (userInfo.getType() == ThirdPartyUserInfo.Type.WECHAT) {
            EventTracker.trackWechatRegister(getBaseContext(), EventTracker.WechatRegisterEvent.WECHAT_REGISTER_GET_AUTH);
        } else if (userInfo.getType() == ThirdPartyUserInfo.Type.QQ) {
            EventTracker.trackQqRegister(getBaseContext(), EventTracker.QqRegisterEvent.QQ_REGISTER_GET_AUTH);
        } else if (userInfo.getType() == ThirdPartyUserInfo.Type.WEIBO) {
            EventTracker.trackSinaRegister(getBaseContext(), EventTracker.SinaRegisterEvent.SINA_REGISTER_GET_AUTH);
        }

        accountManager.registerByThirdParty(userInfo);
    }

    private void showRegisterFailed(int errorCode) {
        dismissLoading();

        // The message comes from AccountErrorInfo built from the code, with register_failed passed
        // to getErrorMessage.
        AccountErrorInfo errorInfo = new AccountErrorInfo(errorCode, this);
        ToastUtils.showToast(errorInfo.getErrorMessage(R.string.register_failed));
    }


    private void handleRegisterSuccess(UserInfo userInfo) {
        dismissLoading();

        if (userInfo.getLoggedFrom() == UserInfo.LoggedFrom.WECHAT) {
            EventTracker.trackWechatRegister(getBaseContext(), EventTracker.WechatRegisterEvent.WECHAT_REGISTER_DONE);
        } else if (userInfo.getLoggedFrom() == UserInfo.LoggedFrom.QQ) {
            EventTracker.trackQqRegister(getBaseContext(), EventTracker.QqRegisterEvent.QQ_REGISTER_DONE);
        } else if (userInfo.getLoggedFrom() == UserInfo.LoggedFrom.WEIBO) {
            EventTracker.trackSinaRegister(getBaseContext(), EventTracker.SinaRegisterEvent.SINA_REGISTER_DONE);
        }

        // The numeric LoggedFrom value is stored as a string under login_type_info, the same key
        // LoginHandler writes on 700027.
        PreferenceStore.putString("login_type_info", String.valueOf(userInfo.getLoggedFrom().value()));
        openHomeAndFinish();
    }

    /**
     * Created in onCreate on the main thread, so the no-argument constructor binds it to the main
     * looper and handleMessage can touch views directly. 700001 and 700027 open the home screen,
     * 700002 and 700028 report login errors, 700016 starts the resend countdown, 700017 reports a
     * failed send, and 700025 and 700026 finish third-party registration.
     */
    private class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 700001:
                case 700027:
                    dismissLoading();
                    // Only 700027 carries a UserInfo in obj; 700001 goes straight to the home
                    // screen.
                    if (msg.what == 700027) {
                        // 账号绑定界面据此显示登录方式
                        PreferenceStore.putString("login_type_info", String.valueOf(((UserInfo) msg.obj).getLoggedFrom().value()));
                    }
                    openHomeAndFinish();
                    break;

                case 700002: {
                    dismissLoading();
                    // obj holds the Integer error code, which AccountErrorInfo turns into the
                    // toast text with login_failed passed along.
                    int errorCode = ((Integer) msg.obj).intValue();

                    AccountErrorInfo errorInfo = new AccountErrorInfo(errorCode, LoginActivity.this);
                    ToastUtils.showToast(errorInfo.getErrorMessage(R.string.login_failed));
                    break;
                }

                case 700016: {
                    // When isActivityRegistered() is false the message is ignored, leaving the
                    // loading indicator and the disabled button as they are.
                    if (!isActivityRegistered()) {
                        return;
                    }

                    dismissLoading();
                    // Any running countdown is cancelled before a new one starts, so a second code
                    // request does not leave two tasks ticking.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }

                    // The timer is a daemon, so it does not keep the process alive. A zero delay
                    // and a 1000 ms period give one tick per second, starting at once.
                    countdownTimer = new Timer(true);
                    countdownTask = new CountdownTask();
                    countdownTask.remainingSeconds = 60;

                    countdownTimer.schedule(countdownTask, 0, 1000);
                    break;
                }

                case 700017: {
                    if (!isActivityRegistered()) {
                        break;
                    }

                    // Only an Integer error code is handled; any other payload is ignored.
                    if (!(msg.obj instanceof Integer)) {
                        break;
                    }

                    dismissLoading();
                    // The button is re-enabled at once because no countdown was started for a
                    // failed send.
                    getCodeButton.setEnabled(true);

                    int errorCode = (Integer) msg.obj;
                    AccountErrorInfo errorInfo = new AccountErrorInfo(errorCode,
                            getBaseContext());
                    ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_code_send_failed));
                    break;
                }
                case 700026: {
                    if (msg.obj instanceof Integer) {
                        showRegisterFailed(((Integer) msg.obj).intValue());
                    }
                    break;
                }

                case 700025: {
                    if (msg.obj instanceof UserInfo) {
                        handleRegisterSuccess((UserInfo) msg.obj);
                    }
                    break;
                }

                case 700028: {
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        int errorCode = bundle.getInt("error_code");

                        // this error code leads to registering with the third-party info
                        if (errorCode == 2000003) {
                            startThirdPartyRegister((ThirdPartyUserInfo) bundle.getSerializable("third_party_user_info"));
                        } else {
                            // Any other code ends the flow: loading is dismissed and the error is
                            // shown. On 2000003 loading stays up while registration runs.
                            dismissLoading();
                            AccountErrorInfo errorInfo = new AccountErrorInfo(errorCode,
                                    LoginActivity.this);
                            ToastUtils.showToast(errorInfo.getErrorMessage(R.string.login_failed));
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Opens ServerUpgradingDialogActivity whenever the upgrading broadcast arrives. The JSON extra
     * is parsed with Gson into a TimeRange and attached only when the extra is non-empty and
     * parses to a non-null value, so the dialog still opens without a time range.
     */
    private class UpgradingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.sysato.me.broadcast.SERVER_UPGRADING")) {
                String upgradingInfoJson = intent.getStringExtra("server_upgrading_info");
                Intent dialogIntent = new Intent(LoginActivity.this, ServerUpgradingDialogActivity.class);
                if (!TextUtils.isEmpty(upgradingInfoJson)) {
                    TimeRange timeRange = new Gson().fromJson(upgradingInfoJson, TimeRange.class);
                    if (timeRange != null) {
                        dialogIntent.putExtra("upgrading_info", timeRange);
                    }

                }
                startActivity(dialogIntent);

            }
        }
    }

}
