/*
 * Lists phone contacts matched to app users, showing the phone name, the app user's display name,
 * the avatar and a friend-action button. Rows sit under sticky headers keyed by the first
 * character of each contact's sort key. Each row's holder doubles as the button's click listener
 * and records the row position on every bind. A click then looks up the current contact and,
 * depending on its friend status, asks the MatchContactListener to approve or to add. The contact
 * list must be non-null, and each contact needs a UserInfo and a non-empty sort key, since these
 * are read without checks.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.MatchContact;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MatchContactAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
    public interface MatchContactListener {
        public void onAddFriend(UserInfo userInfo);
        public void onApprove(UserInfo userInfo);
    }

	private ArrayList<MatchContact> contacts;
	private Context                 context;
	private LayoutInflater          inflater;
    private MatchContactListener    listener;
	
	public MatchContactAdapter(Context context, ArrayList<MatchContact> contacts) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.contacts = contacts;
	}

    public void setListener(MatchContactListener listener) {
        this.listener = listener;
    }

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MatchContactViewHolder viewHolder;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.layout_match_contact, null);
			viewHolder = new MatchContactViewHolder();
			viewHolder.avatar = (CircleImageView)convertView.findViewById(R.id.match_friend_item_friend_icon);
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.match_friend_item_friend_name);
			viewHolder.infoView = (TextView)convertView.findViewById(R.id.match_friend_item_friend_info);
			viewHolder.addButton = (TextView)convertView.findViewById(R.id.match_friend_item_add_btn);
            viewHolder.addButton.setClickable(true);
            // The holder itself handles the click, using the position it stores on each bind.
            viewHolder.addButton.setOnClickListener(viewHolder);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (MatchContactViewHolder)convertView.getTag();
		}
		
		MatchContact contact = contacts.get(position);
        // Updated on every bind so that a click on a recycled row acts on the contact now shown,
        // not the one the view was first built for.
        viewHolder.position = position;
		viewHolder.nameView.setText(contact.getPhoneName());
		// The app user's display name is inserted into the contact_app_friend_info format string.
		viewHolder.infoView.setText(String.format(context.getString(R.string.contact_app_friend_info), contact.getUserInfo().getDisplayName()));
		
		String thumbnailUrl = contact.getUserInfo().getThumbnailUrl();
		String oldThumbnailUrl = (String)viewHolder.avatar.getTag();
		// A load starts when either URL is empty or the two differ, and the new URL becomes the
		// tag; only an equal, non-empty pair skips reloading.
		if(TextUtils.isEmpty(thumbnailUrl) || TextUtils.isEmpty(oldThumbnailUrl) || !thumbnailUrl.equals(oldThumbnailUrl)){
            ImageLoader.getInstance().displayImage(thumbnailUrl, viewHolder.avatar, ImageLoaderConfig.userAvatarOptions);
            viewHolder.avatar.setTag(thumbnailUrl);
		}

        // The button is disabled by default; only status 1 (approve) and unlisted statuses
        // (stranger) enable it, so 0 (added) and 2 (inviting) stay inert.
        viewHolder.addButton.setEnabled(false);
        switch (contact.getUserInfo().getFriendStatus()) {
            case 0:
                viewHolder.addButton.setText(R.string.friend_status_added);
                break;
            case 1:
                viewHolder.addButton.setEnabled(true);
                viewHolder.addButton.setText(R.string.approve);
                break;
            case 2:
                viewHolder.addButton.setText(R.string.friend_status_inviting);
                break;
            default:
                viewHolder.addButton.setEnabled(true);
                viewHolder.addButton.setText(R.string.friend_status_stranger);
                break;
        }
		
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder viewHolder;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.layout_index_header_view, null);
			viewHolder = new HeaderViewHolder();
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.index_header_text);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (HeaderViewHolder)convertView.getTag();
		}
		
		MatchContact contact = contacts.get(position);
		// The header text is the same first character that getHeaderId uses, so each header
		// matches its group.
		viewHolder.titleView.setText(String.valueOf(contact.getSortKey().charAt(0)));
		
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The char widens to its code as the id. Example: the sort keys "Alice" and "Andy" both
		// give 'A', which is 65, and share one header when they are adjacent.
		return contacts.get(position).getSortKey().charAt(0);
	}

    private class MatchContactViewHolder implements View.OnClickListener
    {
        CircleImageView avatar;
        TextView nameView;
        TextView infoView;
        TextView addButton;
        int position;

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.match_friend_item_add_btn:
                    // The status is read at click time, so it reflects any change made to the
                    // contact since the row was bound.
                    int status = contacts.get(position).getUserInfo().getFriendStatus();
                    if(listener != null){
                        // Mirrors the button states set in getView: 1 approves, 0 and 2 do
                        // nothing, and any other value sends an add request; with no listener the
                        // click is ignored.
                        if(1 == status){
                            listener.onApprove(contacts.get(position).getUserInfo());
                        } else if(0 == status || 2 == status){
                            // do nothing.
                        } else {
                            listener.onAddFriend(contacts.get(position).getUserInfo());
                        }
                    }
                    break;
            }
        }
    }
	
	private class HeaderViewHolder{
		TextView titleView;
	}
}
