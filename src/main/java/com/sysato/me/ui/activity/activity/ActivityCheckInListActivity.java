/*
 * Lists the check-ins of one published activity, lets its author start a new check-in and, when
 * one is still open, offers to close it first. The first resume and each pull-down ask
 * PublishManager for server data. The manager posts messages to the handler, which ignores
 * payloads for other publishes and calls loadCheckIns. That method reads a page off the main
 * thread and merges it into checkIns on the UI thread. checkIns is the same list the adapter
 * renders, and index 0 is treated as the current check-in. The handler is registered in onCreate
 * and removed in onDestroy.
 */
package com.sysato.me.ui.activity.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityCheckInItemView;

import java.util.ArrayList;
import java.util.List;

public class ActivityCheckInListActivity extends WZActivity implements
	View.OnClickListener, AdapterView.OnItemClickListener,
	PullToRefreshBase.OnRefreshListener2<ListView> {

	private View createBtn;
	private PullToRefreshListView refreshList;
	private View noDataView;

	private CheckInAdapter adapter;
	/**
	 * Shared by reference with the adapter, so changing it and then calling notifyDataSetChanged
	 * is enough to redraw the list.
	 */
	private List<WZActivityCheckIn> checkIns;
	private PublishInfo publishInfo;

	private PublishManager checkInManager;

	/**
	 * Makes the automatic refresh run only on the first onResume, not each time the user comes
	 * back from the detail or create screens.
	 */
	private boolean initialLoad = true;
	/**
	 * Set only when the user confirms closing from the dialog. The close-result handlers use it to
	 * decide whether to show a failure toast or to continue on to the create screen.
	 */
	private boolean closingCheckIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkInManager = PublishManager.getInstance();
		// Registered before the publish is checked. If finish() is then called, onDestroy still
		// runs and removes the listener.
		checkInManager.addListener(this.handler);

		setContentView(R.layout.activity_activity_check_in_list);

		// A recreated activity reads the publish saved by onSaveInstanceState under the same key
		// that the launching intent used.
		if (null != savedInstanceState) {
			publishInfo = (PublishInfo) savedInstanceState
				.get("activity_info");
		} else {
			publishInfo = (PublishInfo) getIntent().getSerializableExtra(
				"activity_info");
		}

		// Without a publish there is no id to query. initAdapter must run before initViews,
		// because initViews attaches the adapter to the list view.
		if (null == publishInfo) {
			finish();
		} else {
			initAdapter();
			initViews();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("activity_info", this.publishInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (initialLoad) {
			initialLoad = false;

			// As a pull does: the server's list is fetched, and its message ends the indicator.
			PullToRefreshHelper.startRefresh(refreshList, this);
		}
	}

	@Override
	protected void onDestroy() {
		checkInManager.removeListener(handler);
		super.onDestroy();
	}

	/**
	 * Created on the main thread, so its callbacks and the posts from updateRefreshMode run there.
	 * Each case checks the payload type before casting, so unexpected payloads are dropped.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 300079: {
					if (msg.obj instanceof Bundle) {
						Bundle data = (Bundle) msg.obj;
						long publishId = data.getLong("publish_id", -1);
						// Messages that carry another publish's id, or no id (which defaults to
						// -1), are ignored.
						if (publishId == publishInfo.getId()) {
							boolean isRefresh = data.getBoolean(
								"activity_check_in_list_refresh", false);

							refreshCheckIns(isRefresh);
						}
					}
					break;
				}
				case 300077: {
					if (msg.obj instanceof WZActivityCheckIn) {
						WZActivityCheckIn checkIn = (WZActivityCheckIn) msg.obj;
						addCheckIn(checkIn);
					}
					break;
				}
				case 300081: {
					if (msg.obj instanceof WZActivityCheckIn) {
						WZActivityCheckIn checkIn = (WZActivityCheckIn) msg.obj;
						onCheckInClosed(checkIn);
					}
					break;
				}
				case 300082: {
					if (msg.obj instanceof Bundle) {
						Bundle data = (Bundle) msg.obj;
						WZActivityCheckIn checkIn = (WZActivityCheckIn) data
							.getSerializable("activity_check");
						int errorCode = data.getInt("publish_error", -1);

						onCloseCheckInResult(checkIn, errorCode);
					}
					break;
				}
				case 300080: {
					if (msg.obj instanceof Bundle) {
						Bundle data = (Bundle) msg.obj;
						long publishId = data.getLong("publish_id", -1);
						if (publishId == publishInfo.getId()) {
							int errorCode = data.getInt("publish_error");
							onPublishError(errorCode);
						}
					}
					break;
				}
				case 300085: {
					if (msg.obj instanceof Long) {
						long activityId = (Long) msg.obj;
						// If the Long matches the id of any loaded check-in, a full refresh is
						// started, once for each matching item.
						for (WZActivityCheckIn checkIn : checkIns) {
							if (activityId == checkIn.getId()) {
								PullToRefreshHelper.startRefresh(refreshList, ActivityCheckInListActivity.this);
							}
						}
					}
					break;
				}
				default:
					break;
			}
		}

	};

	/**
	 * This is the paging anchor: the id of the last loaded item, or null when nothing is loaded. A
	 * null anchor makes a load-more request the same as a first-page request.
	 */
	private Long getLastCheckInId() {
		return checkIns.isEmpty() ? null : checkIns.get(checkIns.size() - 1)
			.getId();
	}

	/**
	 * refresh=true asks for the first page, and false asks for the page after the anchor, 10 items
	 * at a time. Example: with 25 items loaded, a pull-up uses item 24's id as the anchor and
	 * appends up to 10 more. If nothing comes back, the manager is asked to fetch from the server.
	 * Its later message re-enters here through refreshCheckIns. completeRefresh decides whether
	 * the pull indicator is stopped.
	 */
	private void loadCheckIns(final boolean refresh,
		final boolean completeRefresh) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final List<WZActivityCheckIn> list = checkInManager.getCheckInList(
					publishInfo.getId(), refresh ? null : getLastCheckInId(), 10);

				// A refresh proceeds even on a null or empty result, so old items are cleared and
				// the no-data view is shown.
				if (refresh || (null != list && !list.isEmpty())) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (refresh) {
								checkIns.clear();
							}

							if (null != list && !list.isEmpty()) {
								checkIns.addAll(list);
							}

							// 设置无数据的view是否可见.
							if (checkIns.size() > 0) {
								noDataView.setVisibility(View.GONE);
							} else {
								noDataView.setVisibility(View.VISIBLE);
							}

							adapter.notifyDataSetChanged();
							updateRefreshMode();

							if (completeRefresh) {
								refreshList.onRefreshComplete();

								// The create button's visibility is only re-evaluated after a
								// completed refresh, and only for the publish's author. Everyone
								// else keeps the INVISIBLE state set in initViews.
								if (refresh
									&& (null != publishInfo.getAuthor())
									&& publishInfo
										.getAuthor()
										.getUserId()
									== AccountManager
										.getInstance()
										.getCurrentUser()
										.getUserId()) {
									updateCreateButton();
								}

							}

						}

					});
				} else {
					// If a server request went out, the indicator stays on until the result
					// message arrives. Otherwise it is stopped here.
					boolean sendRequest = checkInManager.loadCheckInList(publishInfo.getId(),
						refresh);
					if (!sendRequest) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								updateRefreshMode();
								if (completeRefresh) {
									refreshList.onRefreshComplete();
								}
							}

						});
					}
				}
			}

		}).start();
	}

	/**
	 * Pull-up is enabled only while the manager reports more check-ins after the anchor. The check
	 * runs 100 ms later on the main thread.
	 */
	private void updateRefreshMode() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (checkInManager.hasMoreCheckIn(publishInfo.getId(),
					getLastCheckInId())) {
					refreshList.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					refreshList
						.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}

		}, 100);
	}

	private void initAdapter() {
		this.checkIns = new ArrayList<WZActivityCheckIn>();
		this.adapter = new CheckInAdapter(this, this.checkIns);
	}

	private void initViews() {
		findViewById(R.id.activity_check_in_back_btn).setOnClickListener(this);

		this.createBtn = findViewById(R.id.activity_check_in_create_btn);
		this.createBtn.setOnClickListener(this);
		this.createBtn.setVisibility(View.INVISIBLE);

		this.refreshList = (PullToRefreshListView) findViewById(R.id.activity_check_in_refresh_list);
		RefreshLabelHelper.setPullDownLabels(refreshList, this);
		RefreshLabelHelper.setPullUpLabels(refreshList, this);
		this.refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		this.refreshList.setOnRefreshListener(this);
		ListView listView = this.refreshList.getRefreshableView();
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setDivider(new ColorDrawable(getResources().getColor(
			R.color.activity_background)));
		listView.setDividerHeight((int) getResources().getDimensionPixelSize(
			R.dimen.list_item_top_bottom_padding));
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);

		this.noDataView = findViewById(R.id.activity_check_in_list_no_data);

	}

	/**
	 * Only the first item's status is consulted. An empty list counts as having no open check-in.
	 */
	private boolean hasOpenCheckIn() {
		return (checkIns.size() > 0) ? checkIns.get(0).getStatus() : false;
	}

	private void showOpenCheckInDialog() {
		new WzAlertDialog.WzAlertDialogBuilder(this)
			.setMessage(getString(R.string.alert_info_has_opening_check_in))
			.setTitleHidden(true).setCancelable(true)
			.setLeftButtonRes(R.string.common_ok, new WzAlertDialog.AlertButtonListener() {

				@Override
				public void onClick(Dialog dialog, View view) {
					dialog.dismiss();
					closeCheckIn();
				}

			}).setRightButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {

			@Override
			public void onClick(Dialog dialog, View view) {
				dialog.dismiss();
			}

		}).show();
	}

	/**
	 * When a check-in is open, the dialog's OK closes it. onCheckInClosed then calls this method
	 * again, which now sees item 0 closed and opens the create screen.
	 */
	private void openCreateCheckIn() {
		if (hasOpenCheckIn()) {
			showOpenCheckInDialog();
		} else {
			Intent intent = new Intent(this, CreateActivityCheckInActivity.class);
			intent.putExtra("activity_info", this.publishInfo);
			startActivity(intent);
		}
	}

	/**
	 * Cancels item 0. The outcome comes back through the handler, either as a closed check-in or
	 * as a failure Bundle. Both paths dismiss the loading view.
	 */
	private void closeCheckIn() {
		if (checkIns.size() > 0) {
			closingCheckIn = true;
			showLoading();
			WZActivityCheckIn checkIn = checkIns.get(0);
			checkInManager.cancelCheckIn(checkIn);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_check_in_back_btn:
				finish();
				break;
			case R.id.activity_check_in_create_btn:
				openCreateCheckIn();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
		int position, long id) {
		// getItemId returns the list index for real rows and -1 for the placeholder row, so the id
		// is used as the index and a tap on the placeholder does nothing.
		if (id >= 0 && id < this.checkIns.size()) {
			WZActivityCheckIn checkIn = this.checkIns.get((int) id);
			Intent intent = new Intent(this, ActivityCheckInDetailActivity.class);
			intent.putExtra("activity_info", this.publishInfo);
			intent.putExtra("check_info", checkIn);
			startActivity(intent);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull-down skips the local read and asks the manager to load from the server. Its
		// result message calls refreshCheckIns with the refresh flag it carries, and that call
		// stops the indicator.
		checkInManager.loadCheckInList(publishInfo.getId(), true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadCheckIns(false, true);
	}

	/**
	 * Only check-ins belonging to this activity are inserted, at index 0 so that hasOpenCheckIn
	 * sees them. The refresh mode is left unchanged.
	 */
	private void addCheckIn(WZActivityCheckIn checkIn) {
		if (checkIn.getActivityID() == this.publishInfo.getId()) {
			noDataView.setVisibility(View.GONE);
			this.checkIns.add(0, checkIn);
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The button is hidden when there is no activity info, when the status is 3, or when the
	 * activity has ended.
	 */
	private void updateCreateButton() {
		ActivityInfo activityInfo = publishInfo.getActivityInfo();
		if (null == activityInfo) {
			this.createBtn.setVisibility(View.INVISIBLE);
		} else {
			if (activityInfo.getStatus() == 3
				|| activityInfo.isEnded()) {
				this.createBtn.setVisibility(View.INVISIBLE);
			} else {
				this.createBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stops the indicator and shows the same generic toast whatever errorCode is.
	 */
	private void onPublishError(int errorCode) {
		refreshList.onRefreshComplete();
		ToastUtils.showToast(R.string.alert_error_info_unknow_error);
	}

	private void refreshCheckIns(boolean isRefresh) {
		loadCheckIns(isRefresh, true);
	}

	/**
	 * The toast appears only if this screen started the close and the check-in is still in the
	 * list. The flag and the loading view are reset in every case.
	 */
	private void onCloseCheckInResult(WZActivityCheckIn checkIn, int errorCode) {
		WZActivityCheckIn existCheckIn = findCheckIn(checkIn.getId());
		if (closingCheckIn && existCheckIn != null) {
			ToastUtils.showToast(R.string.alert_info_close_check_in_failed);
		}

		closingCheckIn = false;
		dismissLoading();
	}

	/**
	 * Marks the loaded copy as closed in place. Nothing happens, not even dismissing the loading
	 * view, if the id is not in the list.
	 */
	private void onCheckInClosed(WZActivityCheckIn checkIn) {
		WZActivityCheckIn existCheckIn = findCheckIn(checkIn.getId());
		if (existCheckIn != null) {
			existCheckIn.setStatus(false);
			adapter.notifyDataSetChanged();

			dismissLoading();

			if (closingCheckIn) {
				closingCheckIn = false;
				openCreateCheckIn();
			}

		}
	}

	/**
	 * Linear search by id. Returns null when no loaded item matches.
	 */
	private WZActivityCheckIn findCheckIn(long id) {
		for (WZActivityCheckIn checkIn : this.checkIns) {
			if (checkIn.getId() == id) {
				return checkIn;
			}
		}

		return null;
	}

	/**
	 * With no items, the adapter reports one transparent row, 1 pixel high, in place of zero rows.
	 * Example: 0 items gives a count of 1, view type 1, and emptyView. 3 items give a count of 3
	 * and view type 0.
	 */
	private class CheckInAdapter extends BaseAdapter {

		private Context context;
		private List<WZActivityCheckIn> items;
		private View emptyView;

		public CheckInAdapter(Context context, List<WZActivityCheckIn> items) {
			this.items = items;
			this.context = context;
			this.emptyView = new View(this.context);
			this.emptyView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 1));
			this.emptyView.setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		public int getCount() {
			return this.items.isEmpty() ? 1 : this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return (position < items.size()) ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return (position < items.size()) ? position : -1;
		}

		@Override
		public int getItemViewType(int position) {
			// The type depends on whether the whole list is empty, not on the position. Keeping
			// two types means a recycled convertView for type 0 is always an
			// ActivityCheckInItemView, which the cast below relies on.
			return items.isEmpty() ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 1) {
				return this.emptyView;
			}

			ActivityCheckInItemView checkInItemView;

			if (convertView == null) {
				checkInItemView = new ActivityCheckInItemView(this.context);
				convertView = checkInItemView;
			} else {
				checkInItemView = (ActivityCheckInItemView) convertView;
			}

			if (position < this.items.size()) {
				checkInItemView.setCheckIn(this.items.get(position));
			} else {
				checkInItemView.setCheckIn(null);
			}

			return convertView;
		}

	}

}
