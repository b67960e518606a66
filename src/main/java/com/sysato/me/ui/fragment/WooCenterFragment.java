/*
 * Hosts the profile area of the main screen: a nav bar whose right button opens settings, an alert
 * icon, and a ProfileFragment placed in a container and fed the logged-in user. Manager listeners
 * (Handlers) and an EventBus subscription turn data changes into refreshCounts on the child or a
 * full refreshUser. Friend, group and follow listeners and EventBus are registered in onCreate and
 * removed in onDestroy, while the account listener follows the view, from onCreateView to
 * onDestroyView. A static instance field gives other code access to the current object.
 */
package com.sysato.me.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.wallet.IntValue;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.setting.SettingsActivity;
import com.sysato.me.ui.base.BaseFragment;

import de.greenrobot.event.EventBus;

public class WooCenterFragment extends BaseFragment {

    public interface CountCallback {
        void onSelected(int y);
    }

    /**
     * Set by every constructor call, so it points at the most recently created fragment;
     * clearInstance resets it to null.
     */
    private static WooCenterFragment instance = null;

    private ImageView rightButton;

	private AccountManager accountManager;
    private FriendManager friendManager;
    private GroupManager groupManager;
    private FriendAccountManager followManager;
	private UserInfo currentUser;
    private ProfileFragment profileFragment;

    private CountCallback countCallback;

    private ImageView alertIcon;


    public static WooCenterFragment getInstance() {
        if (null == instance)
            instance = new WooCenterFragment();

        return instance;
    }

    public static void clearInstance() {
        if (null != instance) {
            instance = null;
        }
    }

    private BadgeView badgeView;

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
		}
	};

	/**
	 * The first two codes refresh the whole user only when the message carries the logged-in user,
	 * and the currentUser check skips messages arriving before refreshUser has run once; the third
	 * code only refreshes counts.
	 */
	private Handler userHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 700008:
			case 700012:
                if (msg.obj instanceof UserInfo) {
                    UserInfo userInfo = (UserInfo)msg.obj;
                    if (userInfo == null || currentUser == null) {
                        return;
                    }
                    if (userInfo.getUserId() == currentUser.getUserId()) {
						refreshUser();
					}
                }
				
				break;
			case 800013:
                profileFragment.refreshCounts();
				break;
			}
		}
	};

    /**
     * Friend, group and follow events only affect badge counts, so each handler maps its one code
     * to refreshCounts.
     */
    private Handler friendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100024:
                    profileFragment.refreshCounts();
                    break;
            }
        }
    };

    private Handler groupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 400054:
                    profileFragment.refreshCounts();
                    break;
            }
        }
    };

    private Handler followHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 800013:
                    profileFragment.refreshCounts();
                    break;
            }
        }
    };

	public WooCenterFragment() {
        instance = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		accountManager = AccountManager.getInstance();
        friendManager = FriendManager.getInstance();
        friendManager.addListener(friendHandler);
        groupManager = GroupManager.getInstance();
        groupManager.addListener(groupHandler);
        followManager = FriendAccountManager.getInstance();
        followManager.addListener(followHandler);

        EventBus.getDefault().register(this);
	}

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        friendManager.removeListener(friendHandler);
        groupManager.removeListener(groupHandler);
        followManager.removeListener(followHandler);
        super.onDestroy();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Paired with removeListener in onDestroyView, so account messages reach userHandler only
		// while a view exists.
		accountManager.addListener(userHandler);

		View fragmentView = inflater.inflate(R.layout.fragment_woo_center, null);
		
		initViews(fragmentView);

		// A new child is created with each view and replaces the previous one in the container
		// through the activity's fragment manager. commit is asynchronous, so the child may not be
		// added yet; refreshProfile checks isAdded.
		profileFragment = new ProfileFragment();
		getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.woo_settings_container, profileFragment)
			.show(profileFragment)
			.commit();
        // Fires at most once per listener because it clears itself on the first report. The y
        // coordinate reaches countCallback only while the user guide flag is set, and the flag is
        // cleared first, so the guide step runs once.
        profileFragment.setPositionListener(new ProfileFragment.PositionListener() {
            @Override
            public void onPreviewPosition(int x, int y) {
                if (countCallback != null && currentUser != null) {
                    if (accountManager.isUserGuideShown()) {
                        accountManager.setUserGuideShown(false);
                        countCallback.onSelected(y);
                    }
                }
                profileFragment.setPositionListener(null);
            }
        });
		
		return fragmentView;
	}

    /**
     * Any IntValue event refreshes counts; greenrobot EventBus calls methods named
     * onEventMainThread on the main thread. The null check covers events arriving before
     * onCreateView has created the child.
     */
    public void onEventMainThread(IntValue value) {
        if (null != profileFragment) {
            profileFragment.refreshCounts();
        }
    }

	private void initViews(final View view) {
		rightButton = (ImageView) view.findViewById(R.id.home_nav_bar_right_btn);
        alertIcon = (ImageView) view.findViewById(R.id.home_nav_bar_right_alert_icon);
		rightButton.setOnClickListener(settingsClickListener);
        // The badge attaches to rightButton and stays hidden until showBadge is called.
        badgeView = new BadgeView(getActivity().getBaseContext(), rightButton);
        badgeView.setText("New");
        badgeView.setTextSize(10);
	}

    public void showBadge() {
        if (null != badgeView && !badgeView.isShown()) {
            badgeView.show();
        }
    }

	@Override
	public void onDestroyView() {
		accountManager.removeListener(userHandler);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.getUserVisibleHint()) {
			refreshUser();
		}

        // Runs regardless of the visibility hint; the child returns early while it has no user
        // yet.
        profileFragment.refreshCounts();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// This hint can arrive before onCreate, while accountManager is still null, so the refresh
		// is left to onResume in that case.
		if (isVisibleToUser && null != accountManager) {
			refreshUser();
		}
	}

    public void setCountCallback(CountCallback callback) {
        countCallback = callback;
    }

	private void refreshUser() {
		currentUser = accountManager.getCurrentUser();
		
		refreshProfile();
	}
	
	private void refreshProfile() {
		if (null != profileFragment && profileFragment.isAdded()) {
            // Example: password set but phone not bound gives false, so the alert icon is shown;
            // it hides only when both are true. currentUser must be non-null here.
            boolean userInfoShown = currentUser.isPasswordInit() && currentUser.isPhoneBinded();
            alertIcon.setVisibility(userInfoShown ? View.INVISIBLE : View.VISIBLE);

			profileFragment.updateUserInfo(currentUser);
		}
	}
}
