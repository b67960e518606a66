/*
 * Lists group members in a sticky-header list, one row per SortGroupMember with its avatar and
 * display name. Members are grouped by the first character of sortKey: getHeaderId returns that
 * character as the id, and getHeaderView shows it as text. Rows with the same first character
 * share one header only when they are adjacent, so the list should arrive sorted by sortKey.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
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
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.SortGroupMember;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupMemberAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {
	
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;
	private ArrayList<SortGroupMember> members;
	
	class ItemViewHolder {
		CircleImageView icon;
		TextView name;
	}
	
	public GroupMemberAdapter(Context context, ArrayList<SortGroupMember> members) {
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		this.members = members;
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give zero rows.
		return ( members == null || members.isEmpty() ) ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return (members != null && !members.isEmpty()) ? members.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = null;
		
		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.list_item_transfter_group_member, null);
			holder = new ItemViewHolder();
			
			holder.icon = (CircleImageView) convertView.findViewById(R.id.item_transfter_group_member_icon);
			holder.name = (TextView) convertView.findViewById(R.id.item_transfter_group_member_name);
			
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		
		if ( members != null && !members.isEmpty() ) {
			GroupMemberInfo member = members.get(position).groupMember;
			
			// The icon tag stores the URL last loaded into it. A new view has no tag, so it always
			// loads; a reused view reloads only when the URL differs, ignoring case, after its
			// pending load is cancelled.
			String url = (String) holder.icon.getTag();
			if ( url == null || !url.equalsIgnoreCase(member.getIconUrl()) ) {
				imageLoader.cancelDisplayTask(holder.icon);
				imageLoader.displayImage(member.getIconUrl(), holder.icon, displayOptions);
		        holder.icon.setTag(member.getIconUrl());
			}
			
			holder.name.setText(member.getDisplayName());
		}
		
		return convertView;
	}

	private class HeaderViewHolder {
        TextView text;
    }
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if ( convertView == null ) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate( R.layout.layout_index_header_view, null );
            holder.text = (TextView)convertView.findViewById(R.id.index_header_text);
            convertView.setTag( holder );
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }
        
        if ( position < members.size() ) {
        	SortGroupMember member = members.get(position);
        	// Shows only the first character of sortKey, which matches the id that getHeaderId
        	// uses.
        	holder.text.setText( member.sortKey.substring(0, 1) );
        }
        
        return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The char widens to a long, so a key starting with 'A' gives id 65. sortKey must be
		// non-empty, or charAt throws.
		return members.get(position).sortKey.charAt(0);
	}
}
