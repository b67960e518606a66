/*
 * Shows users followed by an add cell and, when showExtra is on, a delete cell that toggles delete
 * mode. Each row is a UserItemView that reports taps with its position through ItemActionListener,
 * and onIconClick maps that position to a user, the add cell or the delete cell by the same rules
 * as getView.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysato.me.config.AppSettings;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.view.UserItemView;

import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter implements UserItemView.ItemActionListener {

	private ArrayList<UserInfo> users = new ArrayList<UserInfo>();
	private UserListListener listener;
	private boolean deleteMode = false;
	private Context context;
	private long currentUserId;
	private boolean showExtra;

	public UserListAdapter(Context context) {
		this.context = context;
		this.currentUserId = AppSettings.getInstance().getUserId();
		this.showExtra = false;
	}

	public void setUserListListener(UserListListener listener) {
		this.listener = listener;
	}

	/**
	 * Only swaps the reference; the rows refresh after notifyDataSetChanged.
	 */
	public void setUsers(ArrayList<UserInfo> users) {
		this.users = users;
	}

	public void setShowExtra(boolean showExtra) {
		this.showExtra = showExtra;
	}

	@Override
	public int getCount() {
		// For three users with showExtra on, positions 0 to 2 are users, 3 is the add cell and 4
		// is the delete cell.
		return showExtra ? users.size() + 2 : users.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < (users.size() - 1) ? users.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserItemView userView = null;

		if (convertView == null) {
			userView = new UserItemView(context);
			userView.setActionListener(this);
		} else {
			userView = (UserItemView) convertView;
		}

		userView.setPosition(position);

		if (position < users.size()) {
			UserInfo user = users.get(position);
			if (user != null) {
				userView.setUser(user);

				// In delete mode, every user except the one whose id AppSettings held at
				// construction gets a delete control.
				if (deleteMode && user.getUserId() != currentUserId)
					userView.setDeleteEnable(true);
				else
					userView.setDeleteEnable(false);
			}
		} else if (position == users.size()) {
			userView.showAddState();
		} else {
			userView.showDeleteState();
		}

		return userView;
	}

	@Override
	public void onIconClick(int position) {
		if (position < users.size()) {
			if (listener != null) {
				listener.onItemClicked(position);
			}
		} else if (position == users.size()) {
			if (listener != null) {
				listener.onAddClicked();
			}

			// Tapping the add cell also leaves delete mode and redraws the rows.
			if (deleteMode) {
				deleteMode = false;
				this.notifyDataSetChanged();
			}
		} else {
			deleteMode = deleteMode ? false : true;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void onDeleteClick(int position) {
		if (listener != null) {
			listener.onItemDeleted(position);
		}
	}

	public interface UserListListener {

		public void onItemClicked(int position);

		public void onItemDeleted(int position);

		public void onAddClicked();
	}
}
