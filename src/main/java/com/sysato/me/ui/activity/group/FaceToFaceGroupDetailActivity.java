/*
 * Shows a face-to-face group: its four-character code in four separate text views, a grid of
 * member avatars and names, and a button that opens the group chat. onCreate registers
 * messageHandler with the shared GroupManager before initViews and initData run, and onDestroy
 * removes it. loadMembers reads the member list from the manager on a background task and copies
 * it into the list the grid's adapter shares, so notifyDataSetChanged is enough to repaint.
 * initData loads the stored members at once and then asks the manager to request them, and manager
 * messages about this group trigger another reload.
 */
package com.sysato.me.ui.activity.group;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.ui.activity.message.ChatMessageActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ExpandableHeightGridView;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;

public class FaceToFaceGroupDetailActivity extends WZActivity implements
		View.OnClickListener {

	private Button backButton;
	
	private ExpandableHeightGridView userGridView;
	
	private TextView digitOne;
	private TextView digitTwo;
	private TextView digitThree;
	private TextView digitFour;
	
	private TextView chatButton;
	
	private ArrayList<GroupMemberInfo> members;
	
	private GroupMemberAdapter adapter;
	
	private GroupManager groupManager;
	
	private GroupInfo groupInfo;
	
	/**
	 * Receives GroupManager messages; each refresh branch reloads only when the message names the
	 * shown group, so messages about other groups are ignored.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			// loading the group members failed
			case 400009: {
				ToastUtils.showToast(R.string.alert_info_get_group_member_failed);
				break;
			}
			
			// members of a group were refreshed; obj is the group id
			case 400008: {
				// obj must be a Long equal to the shown group's id; any other object or id leaves
				// the grid as it is.
				if (msg.obj instanceof Long 
						&& (Long) msg.obj == groupInfo.getId()) {
					loadMembers();
				}
				break;
			}
			
			// a single member changed; obj is the member
			case 400024: {
				if (msg.obj instanceof GroupMemberInfo
						&& ((GroupMemberInfo) msg.obj).getGroupId() == groupInfo.getId()) {
					loadMembers();
				}
				break;
			}
			
			}
		}
		
	};

	private void initViews() {
		backButton = (Button) findViewById(R.id.create_group_face_to_face_detail_back_btn);
		backButton.setOnClickListener(this);
		
		chatButton = (TextView) findViewById(R.id.group_face_to_face_chat_button);
		chatButton.setOnClickListener(this);
		
		digitOne = (TextView) findViewById(R.id.group_face_to_face_detail_one);
		digitTwo = (TextView) findViewById(R.id.group_face_to_face_detail_two);
		digitThree = (TextView) findViewById(R.id.group_face_to_face_detail_three);
		digitFour = (TextView) findViewById(R.id.group_face_to_face_detail_four);
		
		userGridView = (ExpandableHeightGridView) findViewById(R.id.group_face_to_face_user_grid_view);
		userGridView.setExpanded(true);
	}
	
	/**
	 * Reads the group and its code from the launching intent; without extras the activity finishes
	 * before any view is filled.
	 */
	private void initData() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		
		groupInfo = (GroupInfo) extras.getSerializable("group_info");
		String digitCode = extras.getString("digital_code");
		
		// Each digit view gets one character of the code, so the string needs at least four
		// characters; a null code leaves the four views as laid out.
		if (digitCode != null) {
			digitOne.setText(String.valueOf(digitCode.charAt(0)));
			digitTwo.setText(String.valueOf(digitCode.charAt(1)));
			digitThree.setText(String.valueOf(digitCode.charAt(2)));
			digitFour.setText(String.valueOf(digitCode.charAt(3)));
		}
		
		// The adapter keeps this same list object, so loadMembers refills it in place instead of
		// replacing it.
		members = new ArrayList<GroupMemberInfo>();
		adapter = new GroupMemberAdapter(this, members);
		userGridView.setAdapter(adapter);
		
		// Shows whatever the manager already holds, then asks it to fetch the members; a later
		// 400008 message for this group reloads the grid.
		loadMembers();
		
		groupManager.requestGroupMembers(groupInfo.getId());
	}
	
	/**
	 * Reads members off the main thread and swaps them into the shared list on completion; a null
	 * result keeps the current grid.
	 */
	private void loadMembers() {
		new AsyncTask<Void, Void, ArrayList<GroupMemberInfo>>() {

			@Override
			protected ArrayList<GroupMemberInfo> doInBackground(Void... params) {
				return groupManager.getGroupMembers(groupInfo.getId());
			}

			@Override
			protected void onPostExecute(ArrayList<GroupMemberInfo> result) {
				super.onPostExecute(result);
				if (result != null) {
					members.clear();
					members.addAll(result);
					adapter.notifyDataSetChanged();
				}
			}
			
		}.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_to_face_detail);
		
		// The listener is registered before initData requests members, so a reply to that request
		// can reach messageHandler.
		groupManager = GroupManager.getInstance();
		groupManager.addListener(messageHandler);
		
		initViews();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with addListener in onCreate so the manager's listener list no longer holds this
		// handler.
		groupManager.removeListener(messageHandler);
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.create_group_face_to_face_detail_back_btn: {
			finish();
			break;
		}
		
		case R.id.group_face_to_face_chat_button: {
			// groupInfo is null when the intent carried no group; then no chat is opened.
			if (groupInfo != null) {
				ChatMessageActivity.startGroupChat(this, groupInfo.getId());
			}
			break;
		}
		}
		
	}
	
	/**
	 * Feeds the member grid from the activity's member list; getItemId is the row position.
	 */
	private class GroupMemberAdapter extends BaseAdapter {

		public GroupMemberAdapter(Context context, ArrayList<GroupMemberInfo> members) {
			this.context = context;
			this.members = members;
		}
		
		private Context context;
		
		private ArrayList<GroupMemberInfo> members;
		
		@Override
		public int getCount() {
			return members.size();
		}

		@Override
    	public Object getItem(int position) {
    		if (position >= 0 && position < members.size()) {
    			return members.get(position);
    		}
    		return null;
    	}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			ViewHolder holder;
			
			if (view == null) {
				// A freshly inflated item gets its holder stored as its tag and its delete button
				// hidden, since this grid offers no removal; recycled items reuse that holder.
				view = LayoutInflater.from(context).inflate(R.layout.user_item_view, null);
				holder = new ViewHolder();
				
				holder.avatar = (CircleImageView) view.findViewById(R.id.user_item_icon);
				holder.nameView = (TextView) view.findViewById(R.id.user_item_name);
				((ImageView) view.findViewById(R.id.user_item_delete_btn)).setVisibility(View.GONE);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			GroupMemberInfo item = members.get(position);
			// The avatar's tag keeps the url last loaded into it. Example: a recycled view tagged
			// with A's url that now shows B cancels A's pending load and starts B's, while the
			// same url, ignoring case, skips the reload.
			String url = (String) holder.avatar.getTag();
			String iconUrl = item.getIconUrl();
			// only reload the avatar when the recycled view shows another url
			if (url == null || !url.equalsIgnoreCase(iconUrl)) {
				ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
				ImageLoader.getInstance().displayImage(iconUrl,
						holder.avatar, ImageLoaderConfig.userAvatarOptions);
				holder.avatar.setTag(iconUrl);
			}
			
			holder.nameView.setText(item.getDisplayName());
			
			return view;
		}
		
		/**
		 * Caches an item's avatar and name views so getView looks them up only once per inflated
		 * item.
		 */
		private class ViewHolder {
			
			CircleImageView avatar;
			
			TextView nameView;
			
		}
	}

}
