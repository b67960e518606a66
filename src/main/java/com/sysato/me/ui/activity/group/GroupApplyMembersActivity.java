/*
 * Lists pending group-join applications, either for the single group passed as "group_info" or,
 * when that extra is absent, for all groups. Pulling down reloads the first page and clears the
 * unread apply counts. Pulling up fetches the page named by the last response's next token.
 * Results come back through the handler, which replaces or extends the members list and switches
 * pull-up on only while another page exists. Approving from an adapter row calls
 * transferOwnerToUser, and on success the list reloads.
 */
package com.sysato.me.ui.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.config.AppSettings;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.response.GroupNewMember;
import com.sysato.me.model.response.GroupNewMemberListResponse;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.GroupNewMemberAdapter;
import com.sysato.me.ui.adapter.GroupNewMemberAdapter.OnApproveListener;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;

public class GroupApplyMembersActivity extends WZActivity
	implements OnClickListener, OnItemClickListener, OnRefreshListener2<ListView>, OnApproveListener{

	private Button backButton;
	private PullToRefreshListView pullRefreshList;
	private ListView listView;

	/**
	 * Read from the "view_from" extra. Bundle.getInt gives 0 when the key is missing. The value is
	 * passed to the adapter and chooses the row-tap behaviour in onItemClick.
	 */
	private int viewFrom = 0;
	private boolean firstLoad = true;
	private GroupManager groupService;
	/**
	 * The next-page token from the latest response. An empty or null value means no further page,
	 * and the list then allows only pull-down.
	 */
	private String nextPage;

	private GroupInfo group;
	private GroupNewMemberAdapter adapter;
	/**
	 * Shared with the adapter by reference, so changes made here show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<GroupNewMember> members = new ArrayList<GroupNewMember>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_group_members_new);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.group = (GroupInfo)extras.getSerializable("group_info");
			this.viewFrom = extras.getInt("view_from");
		}

		this.groupService = GroupManager.getInstance();
		this.groupService.addListener(this.handler);

		this.clearLoadingState();
		this.initAdapter();
	}

	private void clearLoadingState() {
		this.backButton = (Button) this.findViewById(R.id.group_member_new_back_btn);
		this.backButton.setOnClickListener(this);

		this.pullRefreshList = (PullToRefreshListView) this.findViewById(R.id.new_group_member_pull_refresh_list);
		// Starts with pull-down only; pull-up is enabled later by the handler if the first
		// response reports a next page.
		this.pullRefreshList.setMode(Mode.PULL_FROM_START);
		this.pullRefreshList.setOnRefreshListener(this);
		RefreshLabelHelper.setPullDownLabels(this.pullRefreshList, this);
		RefreshLabelHelper.setPullUpLabels(this.pullRefreshList, this);

		this.listView = this.pullRefreshList.getRefreshableView();
		this.listView.setOnItemClickListener(this);

		WZListEmptyView emptyView = new WZListEmptyView(this);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setIconResource(R.drawable.list_empty_view_icon);
		emptyView.setTitleText(R.string.group_apply_list_empty_hint);
		emptyView.setSecondTitleText(R.string.group_apply_list_empty_second_hint);
		this.pullRefreshList.setEmptyView(emptyView);
	}

	private void initAdapter() {
		this.adapter = new GroupNewMemberAdapter(this, this.members, this, this.viewFrom);

		this.listView.setAdapter(this.adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The refresh is triggered only on the first resume. Returning from a detail screen does
		// not reload, but the handler's reload messages do.
		if(this.firstLoad) {
			this.firstLoad = false;
			PullToRefreshHelper.startRefresh(this.pullRefreshList, this);
		}
	}

	@Override
	protected void onDestroy() {
		this.groupService.removeListener(this.handler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.group_member_new_back_btn:
			this.finish();
			break;
                default:
                         break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		this.loadMembers();
	}

	/**
	 * Sends the stored next-page token to the same request as loadMembers, so the response is
	 * appended rather than replacing the list.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if(this.group == null) {
			this.groupService.requestAllNewMembers(this.nextPage);
		} else {
			this.groupService.getGroupMembersFromServer(this.group, this.nextPage);
		}
	}

	/**
	 * A null page token asks for the first page. The matching unread apply counts are cleared at
	 * the same time: all of them in all-groups mode, or just this group's.
	 */
	private void loadMembers() {
		if(this.group == null) {
			this.groupService.requestAllNewMembers((String)null);
			this.groupService.clearAllApplyCounts();
		} else {
			this.groupService.getGroupMembersFromServer(this.group, null);
			this.groupService.clearApplyCount(this.group.getId());
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {

			//获取用户申请加群信息
			case 400043:
				if(msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					GroupInfo g = (GroupInfo) data.getSerializable("group_info");
					// Results are applied only when their group id matches this screen's group, so
					// a response for another group does not end this refresh or change the list.
					if (group.getId() == g.getId()) {
						pullRefreshList.onRefreshComplete();
						GroupNewMemberListResponse response = (GroupNewMemberListResponse) data
								.get("group_new_member_respones");
						ArrayList<GroupNewMember> newData = response.getData();
						nextPage = response.getPage().getNext();

						// A missing refresh flag counts as true, so the list is cleared and
						// refilled. A false flag keeps the existing rows and adds the new page
						// after them.
						if (data.getBoolean("group_new_member_refresh", true)) {
							members.clear();
						}

						if (newData != null && !newData.isEmpty()) {
							members.addAll(newData);
						}

						adapter.notifyDataSetChanged();
						// If the response gives no next token, pull-up is switched off; otherwise
						// both directions are allowed.
						if(TextUtils.isEmpty(nextPage)) {
							pullRefreshList.setMode(Mode.PULL_FROM_START);
						} else {
							pullRefreshList.setMode(Mode.BOTH);
						}
					}
				}
				break;

			case 400044:
				if(msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					GroupInfo g = (GroupInfo) data.getSerializable("group_info");
					if (group.getId() == g.getId()) {
						pullRefreshList.onRefreshComplete();
						int code = data.getInt("group_errorCode");
						// Only this one error code produces the no-internet toast; the refresh
						// spinner stops for any code.
						if(code == 20000001) {
							ToastUtils.showToast(R.string.common_no_internet);
						}
					}
				}
				break;

			// 获取所有群的申请加群信息
			case 400047:
				if(msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					pullRefreshList.onRefreshComplete();
					GroupNewMemberListResponse response = (GroupNewMemberListResponse) data
							.get("group_new_member_respones");
					ArrayList<GroupNewMember> newData = response.getData();
					nextPage = response.getPage().getNext();

					if (data.getBoolean("group_new_member_refresh", true)) {
						members.clear();
					}

					if (newData != null && !newData.isEmpty()) {
						members.addAll(newData);
					}

					adapter.notifyDataSetChanged();
					if(TextUtils.isEmpty(nextPage)) {
						pullRefreshList.setMode(Mode.PULL_FROM_START);
					} else {
						pullRefreshList.setMode(Mode.BOTH);
					}
				}
				break;

			case 400048:
				if(msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					pullRefreshList.onRefreshComplete();
					int code = data.getInt("group_errorCode");
					if(code == 20000001) {
						ToastUtils.showToast(R.string.common_no_internet);
					}
				}
				break;

			case 400053:
				GroupApplyMembersActivity.this.loadMembers();
				break;

			// 批准加群
			case 400045:
				GroupApplyMembersActivity.this.dismissLoading();
				GroupApplyMembersActivity.this.loadMembers();
				break;

			case 400046:
				GroupApplyMembersActivity.this.dismissLoading();
				ToastUtils.showToast(GroupApplyMembersActivity.this.getString(R.string.alert_request_failed));
				break;
			}
		}
	};

	@Override
	public void onApprove(GroupInfo group, UserInfo inviter) {
		if(inviter != null) {
			this.showLoading();
			this.groupService.transferOwnerToUser(group, inviter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(this.members == null || this.members.isEmpty()) return;

		// Subtracts one from the row position to get the members index, so row 1 reads members[0].
		GroupNewMember data = this.members.get(position - 1);
		if(data == null) return;

		long userId = AppSettings.getInstance().getUserId();
		final UserInfo user = new UserInfo(data.getUser());
		final GroupInfo group = new GroupInfo(data.getGroup());
		Intent intent = null;

		// For status 1, a tap opens the user's profile. With view_from 2 it opens the group detail
		// instead when that user is the signed-in user. Any other status opens the member-reply
		// action with the entry as "member_info". A viewFrom other than 1 or 2 does nothing.
		switch(this.viewFrom){
		case 1:

			if(1 == data.getStatus()){
				intent = new Intent(this, FriendInfoActivity.class);
				intent.putExtra("user_info", user);
				this.startActivity(intent);
			}else{
				intent = new Intent("com.sysato.me.ui.activity.group.MEMBER_REPLY_INTRACIRCLE_MARKET");
				intent.putExtra("member_info", data);
				this.startActivity(intent);
			}
			break;
		case 2:
			if(1 == data.getStatus()){
				if(userId == user.getUserId()){
					intent = new Intent("com.sysato.me.ui.activity.group.GROUP_DETAIL_INTRACIRCLE_MARKET");
					intent.putExtra("group_info", group);
					this.startActivity(intent);
				}else{
					if(1 == data.getStatus()){
						intent = new Intent(this, FriendInfoActivity.class);
						intent.putExtra("user_info", user);
						this.startActivity(intent);
					}
				}
			}else{
				intent = new Intent("com.sysato.me.ui.activity.group.MEMBER_REPLY_INTRACIRCLE_MARKET");
				intent.putExtra("member_info", data);
				this.startActivity(intent);
			}
			break;
		}
	}

}
