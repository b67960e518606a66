package com.sysato.me.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.chat.message.ChatSession;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;

/**
 * Conversation list with fixed header entries first, then chat sessions. Positions below
 * headers.size() are header rows of type 0. Later positions map to chats.get(position -
 * headers.size()).
 */
public class ChatListAdapter extends BaseAdapter {

	/**
	 * A fixed entry shown above the chats. iconRes and title are resource ids, and the row shows
	 * only whether unreadCount is above zero.
	 */
	public static class ChatHeaderEntry {
		
		int iconRes;
		int title;
		int unreadCount;
		
		public ChatHeaderEntry(int iconRes, int title, int count) {
			this.iconRes = iconRes;
			this.title = title;
			this.unreadCount = count;
		}
		
		public void setUnreadCount(int count) {
			this.unreadCount = count;
		}
	}	
	
	/**
	 * Marker type, used only to keep chat-row holders in one list.
	 */
	private interface ChatRowMarker {
	}
	
	/**
	 * Holder shared by both row types. Header rows fill only icon, nameView and newsIcon; the
	 * other fields stay null there.
	 */
	static class ChatViewHolder implements ChatRowMarker {
		
		CircleImageView icon;
		TextView nameView;
		TextView contentView;
		TextView timeView;
		ImageView newsIcon;
		ImageView muteIcon;	
		TextView draftView;
		ChatSession chat;
		int position;
	}
	
	private static DisplayImageOptions userOptions = ImageLoaderConfig.userAvatarOptions;
	private static DisplayImageOptions groupOptions = ImageLoaderConfig.groupAvatarOptions;
	
	private Context context;
	private ArrayList<ChatSession> chats;
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Holders of every chat row ever inflated. Entries are only added, under this list's own lock.
	 */
	private ArrayList<ChatRowMarker> holders = new ArrayList<ChatListAdapter.ChatRowMarker>();
	private ArrayList<ChatHeaderEntry> headers;
	private LayoutInflater inflater;
	
	public ChatListAdapter(Context context, ArrayList<ChatSession> chats) {
		this.context = context;
		this.chats = chats;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	public void setHeaders(ArrayList<ChatHeaderEntry> headers) {
		this.headers = headers;
	}
	
	/**
	 * A null headers or chats list counts as empty. For example, 2 headers and 5 chats give 7
	 * rows.
	 */
	private int getTotalCount() {
		int count = 0;
		
		if ( this.headers != null ) {
			count += headers.size();
		}
		
		if ( this.chats != null ) {
			count += chats.size();
		}
		
		return count;
	}
	
	@Override
	public int getCount() {		
		return getTotalCount();
	}

	@Override
	public Object getItem(int position) {
		// With no rows, this returns null instead of indexing.
		if ( getTotalCount() <= 0 ) {
			return null;
		} else {
			if ( this.headers != null && this.headers.size() > position ) {
				return this.headers.get(position);
			} else {
				if ( this.headers != null ) {
					// With 2 headers, position 3 maps to chats.get(1).
					position -= headers.size();
				}
				return chats.get(position);
			}
		}
	}

	@Override
	public long getItemId(int position) {
		return getTotalCount() <= 0 ? -1 : position;
	}
	
	/**
	 * Returns only 0 or 1, matching the count of 2 from getViewTypeCount.
	 */
	public int getItemViewType(int position) {
		if ( this.headers != null && this.headers.size() > position ) {
			return 0;
		} else {
			return 1;
		}
	}
	
	@Override
    public int getViewTypeCount() {
        return 2;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		View view = convertView;
		ChatViewHolder holder = null;
		// Because the two row types are declared, a recycled view always comes from a row of the
		// same type, so the cached holder fields match its layout.
		if ( view == null ) {
			holder = new ChatViewHolder();
			
			if ( type == 0 ) {
				view = inflater.inflate(R.layout.list_item_chat_header, null);
				holder.icon = (CircleImageView) view.findViewById(R.id.item_chat_header_icon);
				holder.nameView = (TextView) view.findViewById(R.id.item_chat_header_name);
				holder.newsIcon = (ImageView) view.findViewById(R.id.item_chat_news_icon);
			} else {
				view = inflater.inflate(R.layout.list_item_chat_list, null);
				// Only chat rows are recorded; header rows are not.
				addHolder(holder);
				
				holder.icon = (CircleImageView) view.findViewById(R.id.chat_list_item_icon);
				holder.nameView = (TextView) view.findViewById(R.id.chat_list_item_name);
				holder.contentView = (TextView) view.findViewById(R.id.chat_list_item_content);
				holder.timeView = (TextView) view.findViewById(R.id.chat_list_item_time);
				holder.newsIcon = (ImageView) view.findViewById(R.id.chat_list_item_notice);
				holder.draftView = (TextView) view.findViewById(R.id.chat_list_item_draft);
				holder.muteIcon = (ImageView) view.findViewById(R.id.chat_list_item_mute);
			}
			
			view.setTag(holder);
		} else {
			holder = (ChatViewHolder) view.getTag();
		}
		
		if ( type == 0 ) {
			ChatHeaderEntry entry = this.headers.get(position);
			
			holder.icon.setImageResource(entry.iconRes);
			// Header icons come from resources rather than the image loader, so no URL is kept in
			// the tag.
			holder.icon.setTag(null);
			
			holder.nameView.setText(entry.title);
			
			if ( entry.unreadCount > 0 ) {
				holder.newsIcon.setVisibility(View.VISIBLE);
			} else {
				holder.newsIcon.setVisibility(View.GONE);
			}
		} else {			
			if ( this.headers != null ) {
				// From here on, position is the chat index. holder.position stores that index, not
				// the list row.
				position -= headers.size();
			}
			
			ChatSession chat = chats.get(position);
			holder.chat = chat;
			holder.position = position;

			String name = chat.getTarget().getName();
			String iconUrl = chat.getTarget().getIconUrl();
			
			DisplayImageOptions options = chat.isGroup() ? groupOptions : userOptions;

			boolean newsIcon = false;
			String content = null;
			String formatSysTime = null;
			boolean draft = false;
			boolean mute = false;
			
            // Any non-zero unread count shows the dot.
            newsIcon = chat.getUnreadCount() == 0 ? false : true;

            // Group mute is read only if the group is known to GroupManager. One-to-one mute comes
            // from the friend's do-not-disturb flag. Unknown targets show as unmuted.
            if ( chat.isGroup() ) {
            	GroupInfo info = GroupManager.getInstance().getGroup(chat.getTarget().getId());
            	if ( info != null ) {
                    mute = GroupManager.getInstance().isGroupMuted(info.getId());
                }
            } else {
            	UserInfo userInfo = FriendManager.getInstance().getUserInfo(holder.chat.getTarget().getId());
            	if ( userInfo != null ) {
            		mute = userInfo.isDisturbTurnOn();
            	}
            }
            
            // When getLatestMessage returns a message, that message is shown and the row is
            // flagged as a draft. Otherwise the last message is shown. With neither, content and
            // time stay null and their texts are cleared.
            LocalMessage draftMsg = chat.getLatestMessage();
            if (draftMsg != null) {
                LocalMessage msg = draftMsg;
                content = msg.getDisplayText(context);
                formatSysTime = msg.getFormattedSendTime();
                draft = true;
            } else {
                LocalMessage msg = chat.getLastMessage();
                if ( msg != null ) {
                    content = msg.getDisplayText(context);
                    formatSysTime = msg.getFormattedSendTime();
                }
            }
            
            String url = (String) holder.icon.getTag();
	        // An empty cached URL or an empty new URL always triggers a load. Otherwise a load
	        // happens only when the URL changed. The pending task is cancelled first so a load for
	        // the view's previous chat cannot overwrite it.
	        if ( TextUtils.isEmpty(url) || TextUtils.isEmpty(iconUrl) || !url.equals(iconUrl) ) {
	        	imageLoader.cancelDisplayTask(holder.icon);
	        	imageLoader.displayImage(iconUrl, holder.icon, options);
		        holder.icon.setTag(iconUrl);
	        }
			
			holder.nameView.setText(name);
			holder.draftView.setVisibility(draft ? View.VISIBLE : View.GONE);
			holder.contentView.setText(content);
			holder.newsIcon.setVisibility(newsIcon ? View.VISIBLE : View.GONE);
			holder.muteIcon.setVisibility(mute ? View.VISIBLE : View.GONE);
			holder.timeView.setText(formatSysTime);
		}
		
		return view;
	}
	
	
	/*************************************************************************
	 *
	 *
	 * Private Methods
	 *
	 *
	 *************************************************************************/
	private void addHolder(ChatRowMarker holder) {
		// Guarded by the list's own lock.
		synchronized (this.holders) {
			this.holders.add(holder);
		}
	}
}
