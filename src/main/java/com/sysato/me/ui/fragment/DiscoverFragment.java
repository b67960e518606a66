/*
 * A single shared fragment, kept until clearInstance, that shows three entry rows and a banner at
 * the bottom; each row has an alert point driven by a PublishManager count. The alerts refresh
 * when the view is built and whenever the handler registered with PublishManager receives one of
 * three message codes. The banner is governed by two flags: bannerWanted stores a load request
 * made before the view exists, and bannerLoaded keeps load and unLoad from running twice.
 */
package com.sysato.me.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.intracircle.cnt.R;

import com.sysato.me.config.WooApplication;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.activity.RecommendActivityListActivity;
import com.sysato.me.ui.activity.show.DiscoverShowListActivity;
import com.sysato.me.ui.activity.vote.DiscoverVoteListActivity;
import com.sysato.me.ui.base.BaseFragment;
import com.sysato.me.ui.view.ListHeaderItemView;
import com.teltenor.lib.DamBanner;

/**
 * 发现：看秀、投票、推荐活动三个入口，各有新内容提醒点；底部横幅广告只在本页显示时加载。
 */
public class DiscoverFragment extends BaseFragment implements View.OnClickListener {

	private static DiscoverFragment instance = null;

	/**
	 * Returns the same object on every call until clearInstance, so its listener and banner flags
	 * carry across uses.
	 */
	public static DiscoverFragment getInstance() {
		if (instance == null) {
			instance = new DiscoverFragment();
		}
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	private PublishManager publishManager;

	private ListHeaderItemView showItem;
	private ListHeaderItemView voteItem;
	private ListHeaderItemView recommendItem;

	private DamBanner banner;
	private boolean bannerWanted = false;
	private boolean bannerLoaded = false;

	/**
	 * Created along with the fragment, so messages are handled on the looper of the thread that
	 * built it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Any of these three codes refreshes all three alert points; other codes are ignored.
			case 300074:
			case 300075:
			case 300076:
				refreshAlerts();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		publishManager = PublishManager.getInstance();
		// The listener stays registered for the fragment's whole life, not only while its view
		// exists, and is removed in onDestroy.
		publishManager.addListener(handler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);

		showItem = (ListHeaderItemView) view.findViewById(R.id.discover_show_item);
		showItem.setIconRes(R.drawable.discover_show_icon);
		showItem.setTitleRes(R.string.discover_show);
		showItem.setOnClickListener(this);

		voteItem = (ListHeaderItemView) view.findViewById(R.id.discover_vote_item);
		voteItem.setIconRes(R.drawable.discover_vote_icon);
		voteItem.setTitleRes(R.string.discover_vote);
		voteItem.setOnClickListener(this);

		recommendItem = (ListHeaderItemView) view.findViewById(R.id.discover_recommend_item);
		recommendItem.setIconRes(R.drawable.discover_recommend_icon);
		recommendItem.setTitleRes(R.string.discover_recommend_activity);
		recommendItem.setOnClickListener(this);

		banner = (DamBanner) view.findViewById(R.id.discover_banner_ad);
		banner.setAnimateType(DamBanner.AnimateType.CoverBottom2Top);
		banner.setAdSize(DamBanner.Size.BannerAuto);
		// WooApplication.getQuinaryKey supplies the ad unit id.
		banner.setAdUnitID(WooApplication.getQuinaryKey());

		refreshAlerts();
		// A loadBanner call made before this view existed takes effect here.
		if (bannerWanted) {
			loadBanner();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// unloadBanner also clears bannerWanted, so after the view is rebuilt the banner stays
		// unloaded until loadBanner is called again.
		unloadBanner();
		banner = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		publishManager.removeListener(handler);
		super.onDestroy();
	}

	/**
	 * 页面还没有创建时先记下，创建后再加载。
	 */
	public void loadBanner() {
		bannerWanted = true;
		// bannerLoaded stops a repeated call from loading again; with no view yet, only the
		// request is stored.
		if (banner != null && !bannerLoaded) {
			banner.load();
			bannerLoaded = true;
		}
	}

	public void unloadBanner() {
		bannerWanted = false;
		if (banner != null && bannerLoaded) {
			banner.unLoad();
			bannerLoaded = false;
		}
	}

	private void refreshAlerts() {
		// Before the views exist this does nothing; the counts are read again on the next
		// onCreateView.
		if (showItem == null) {
			return;
		}
		// A count above zero shows the point; zero or less hides it.
		showItem.setAlertPointVisibility(publishManager.getFriendJoinedCount() > 0 ? View.VISIBLE : View.GONE);
		voteItem.setAlertPointVisibility(publishManager.getVoteCount() > 0 ? View.VISIBLE : View.GONE);
		recommendItem.setAlertPointVisibility(publishManager.getRecommendCount() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.discover_show_item:
			target = DiscoverShowListActivity.class;
			break;
		case R.id.discover_vote_item:
			target = DiscoverVoteListActivity.class;
			break;
		case R.id.discover_recommend_item:
			target = RecommendActivityListActivity.class;
			break;
		default:
			break;
		}
		// Clicks on any other view start nothing.
		if (target != null) {
			startActivity(new Intent(getActivity(), target));
		}
	}
}
