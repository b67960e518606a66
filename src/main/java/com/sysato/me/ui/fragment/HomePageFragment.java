/*
 * Shows the home page sections from the data PublishManager holds and keeps them current. The
 * handler is registered with PublishManager for the fragment's whole life, while the views exist
 * only between onCreateView and onDestroyView. onCreateView binds the stored content, shows the
 * refresh indicator and asks for fresh data, and every pull-down asks again. Results come back as
 * handler messages, which end the refresh indicator and then either rebind the sections or show an
 * error toast. bindData rebuilds every section each time it runs, hiding any section with nothing
 * to show.
 */
package com.sysato.me.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.sysato.me.model.vo.AdActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.base.BaseFragment;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.view.HomeActivityShowView;
import com.sysato.me.ui.view.HomeFriendJoinedActivityView;
import com.sysato.me.ui.view.HomeStartActivityView;
import com.sysato.me.ui.view.HotActvityAutoScrollView;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：热门活动轮播、快要开始、看秀、好友参与，内容来自 PublishManager 的首页数据，下拉刷新。
 */
public class HomePageFragment extends BaseFragment {

	private PublishManager publishManager;

	private PullToRefreshScrollView refreshView;
	private HotActvityAutoScrollView hotView;
	private HomeStartActivityView startView;
	private HomeActivityShowView showView;
	private HomeFriendJoinedActivityView friendJoinedView;

	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 300054:		// 首页内容已更新
				// refreshView marks a live view because onDestroyView nulls it, so results that
				// arrive after the view is torn down are dropped instead of being bound to
				// detached section views, which the other fields still hold.
				if (refreshView != null) {
					refreshView.onRefreshComplete();
					bindData();
				}
				break;
			case 300055:		// 首页内容获取失败
				if (refreshView != null) {
					refreshView.onRefreshComplete();
					// Only an Integer code is turned into a message, with the unknown-error string
					// as the fallback. getActivity is null once the fragment is detached, and no
					// toast is shown then.
					if (msg.obj instanceof Integer && getActivity() != null) {
						ToastUtils.showToast(new DefaultErrorInfo((Integer) msg.obj, getActivity())
								.getErrorMessage(R.string.alert_error_info_unknow_error));
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is registered here and removed in onDestroy, not tied to the view, so a
		// refresh started by one view still reaches the handler if the view is recreated in
		// between.
		publishManager = PublishManager.getInstance();
		publishManager.addListener(handler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_page, container, false);

		refreshView = (PullToRefreshScrollView) view.findViewById(R.id.home_page_refresh_view);
		RefreshLabelHelper.setPullDownLabels(refreshView, getActivity());
		refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				publishManager.refreshHomePage();
			}
		});

		hotView = (HotActvityAutoScrollView) view.findViewById(R.id.home_page_hot_activity_view);
		startView = (HomeStartActivityView) view.findViewById(R.id.home_page_start_activity_view);
		showView = (HomeActivityShowView) view.findViewById(R.id.home_page_activity_show_view);
		friendJoinedView = (HomeFriendJoinedActivityView) view.findViewById(R.id.home_page_friend_joined_view);

		// 先显示保存的内容，再向服务器刷新
		bindData();
		PullToRefreshHelper.startRefresh(refreshView, getActivity());
		publishManager.refreshHomePage();

		return view;
	}

	@Override
	public void onDestroyView() {
		refreshView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		publishManager.removeListener(handler);
		super.onDestroy();
	}

	/**
	 * 没有内容的栏目不显示。
	 */
	private void bindData() {
		// The code reads homePage and each of its lists without null checks, so getHomePage must
		// always return non-null lists, which are empty when there is nothing to show.
		PublishManager.HomePageData homePage = publishManager.getHomePage();

		List<PublishInfo> hotActivities = new ArrayList<PublishInfo>();
		// Ads without an attached activity are skipped. For example, three ads of which one has no
		// activity give a carousel of two, and the carousel hides when none remain.
		for (AdActivityInfo adActivity : homePage.adActivities) {
			if (adActivity.getActivity() != null) {
				hotActivities.add(adActivity.getActivity());
			}
		}
		hotView.setVisibility(hotActivities.isEmpty() ? View.GONE : View.VISIBLE);
		hotView.setHotActivitys(hotActivities);

		if (homePage.startActivities.isEmpty()) {
			startView.setVisibility(View.GONE);
		} else {
			startView.setVisibility(View.VISIBLE);
			// Only the first upcoming activity is shown, however many the list holds.
			startView.setActivityInfo(homePage.startActivities.get(0));
		}

		showView.setVisibility(homePage.showActivities.isEmpty() ? View.GONE : View.VISIBLE);
		// The setter is called even while the section is hidden, so each bind passes the current
		// list.
		showView.setActivityShows(homePage.showActivities);

		friendJoinedView.setVisibility(homePage.friendActivities.isEmpty() ? View.GONE : View.VISIBLE);
		friendJoinedView.setActivityList(homePage.friendActivities);
	}
}
