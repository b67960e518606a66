/*
 * Binds activity reminder entries to list rows, or shows one placeholder row when the list is null
 * or empty. The count, item, id and view-type methods all test the same emptiness condition, so
 * the placeholder is position 0 with type 0, id -1 and no item. For real rows, getView fills in
 * the sender's avatar, nickname and creation time, and bindRemind sets the comment and either a
 * status text or an approve button from the activity's apply status. Avatar taps open the sender's
 * profile, and approve taps go to the ApplyClickListener.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.response.ActivityApplyComment;
import com.sysato.me.model.response.ActivityRemindInfo;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.util.DateUtils;

import java.util.ArrayList;

public class ActivityRemindAdapter extends BaseAdapter {

	/**
	 * Static, so every adapter shares the same loader and the avatar options that are read when
	 * the class first loads.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	private static DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;
	
	private ArrayList<ActivityRemindInfo> infos;
	private Context context;
	private ApplyClickListener listener;

	public interface ApplyClickListener{
		public void onApplyClick(ActivityRemind activityRemind);
	}
	
	public ActivityRemindAdapter(Context context, ApplyClickListener listener, ArrayList<ActivityRemindInfo> infos) {
		this.context = context;
		this.listener = listener;
		this.infos = infos;
	}

	@Override
	public int getCount() {
		if(infos==null||infos.size()==0){
			return 1;
		}else{
			return infos.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if(infos==null||infos.size()==0){
			return null;
		}else{
			return infos.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		if(infos==null||infos.size()==0){
			return -1;
		}else{
			return position;
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		if(infos==null||infos.size()==0){
			return 0;
		}else{
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep placeholder and reminder rows in separate recycle pools, so a reused
		// type 1 view always carries a ViewHolder tag.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int type = this.getItemViewType(position);
		
		if (convertView == null) {
			if(type ==0){
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_no_data_to_show, null);
			}else{
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_activity_apply_item, null);

				ViewHolder holder = new ViewHolder();
				holder.icon = (CircleImageView) convertView.findViewById(R.id.activity_apply_list_item_icon);
				holder.name = (TextView) convertView.findViewById(R.id.activity_apply_list_item_name);
				holder.timestamp = (TextView) convertView.findViewById(R.id.activity_apply_list_item_timestamp);
				holder.status = (TextView) convertView.findViewById(R.id.activity_apply_list_item_status);
				holder.comment = (TextView) convertView.findViewById(R.id.activity_apply_list_item_comment);
				holder.approveButton = (TextView) convertView.findViewById(R.id.activity_apply_list_item_approve_btn);
				convertView.setTag(holder);
			}
		}
		
		if(type!=0){
			ViewHolder holder = (ViewHolder) convertView.getTag();
			final ActivityRemindInfo remindInfo = infos.get(position);
			final UserInfo userInfo = new UserInfo(remindInfo.getSender());
			
			// The tag holds the last URL requested for this view. A match, ignoring case, skips
			// reloading; a mismatch first cancels the pending load, so an earlier image cannot
			// land in a reused row.
			String iconTag = (String) holder.icon.getTag();
			String iconUrl = userInfo.getIconUrl();
			if(iconTag==null||!iconTag.equalsIgnoreCase(iconUrl)){
				imageLoader.cancelDisplayTask(holder.icon);
				imageLoader.displayImage(iconUrl, holder.icon, displayOptions);
				holder.icon.setTag(iconUrl);
			}
			holder.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openUserInfo(userInfo);
				}
			});
			holder.name.setText(userInfo.getNickName());
			holder.timestamp.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(remindInfo.getCreate_time())));
			
			this.bindRemind(holder, new ActivityRemind(remindInfo));
		}
		
		return convertView;
	}
	
	/**
	 * Starts the profile screen from the adapter's context, with the user under the user_info
	 * extra.
	 */
	protected void openUserInfo(UserInfo userInfo) {
		Intent t = new Intent(context, FriendInfoActivity.class);
		t.putExtra("user_info", userInfo);
		context.startActivity(t);
	}

	private class ViewHolder {

		CircleImageView icon;
		TextView name;
		TextView timestamp;
		TextView status;
		TextView comment;
		TextView approveButton;
	}

	private void bindRemind(ViewHolder holder,final ActivityRemind remind) {
		ActivityApplyComment applyComment = remind.getComments();
		UserInfo userInfo = remind.getSender();
		// Without comments or a sender, nothing here is set, so a reused row keeps the comment and
		// status it showed last.
		if (applyComment != null && userInfo != null) {

			holder.comment.setText(applyComment.getComment());
			
			// Only statuses 0, 2 and 3 change the row; any other value leaves visibility and texts
			// as the reused row had them.
			switch (remind.getActivity().getActivityInfo().getApplyStatus()) {
			case 0:	//已录取
				
				holder.approveButton.setVisibility(View.INVISIBLE);
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText(context.getString(R.string.activity_remind_activity_status_approved));
				break;
			case 2:	//需要验证

				holder.status.setVisibility(View.INVISIBLE);
				holder.approveButton.setVisibility(View.VISIBLE);
				// The listener receives the ActivityRemind built for this row, and on reuse a new
				// click handler replaces the previous one.
				holder.approveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						listener.onApplyClick(remind);
					}
				});
				break;
			case 3:	//不予录取
				
				holder.approveButton.setVisibility(View.INVISIBLE);
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText(context.getString(R.string.activity_remind_activity_status_nopassed));
				// For status 3, the sender's comment is replaced by a fixed string.
				holder.comment.setText(context.getString(R.string.activity_remind_review_end_enroll_over));
				break;
			default:
				break;
			}
			
		}

	}
}
