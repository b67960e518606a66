/*
 * Adapts a ChatSession's messages to a list. MessageViewFactory gives the message type for each
 * position and a matching BaseMessageView, and the ordinal of that type serves as the list view
 * type. One shared MessageActionListener handles clicks from every message view: it forwards
 * avatar and long clicks to the MessageListListener, records checkbox changes in selectedMessages,
 * and routes content clicks through handleMessageClick. Every created view is kept in items, so
 * updateUserInfo can push new user details to all views built so far.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysato.me.chat.message.ChatSession;
import com.sysato.me.chat.message.ImageMessage;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MessageContent;
import com.sysato.me.chat.message.PublishContent;
import com.sysato.me.chat.message.RedPacketContent;
import com.sysato.me.chat.message.RedPacketContent2;
import com.sysato.me.chat.message.ShareGroupContent;
import com.sysato.me.chat.message.VoiceMessage;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.activity.message.BaseMessageView;
import com.sysato.me.ui.activity.message.ImageMessageView;
import com.sysato.me.ui.activity.message.MessageViewFactory;
import com.sysato.me.ui.activity.message.VoiceMessageView;
import com.sysato.me.ui.view.listener.UserInfoListener;
import com.sysato.me.util.DateUtils;
import com.sysato.me.audio.PlaybackTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class MessageListAdapter extends BaseAdapter {

	private Context context;
	private ChatSession chatItem;
	/**
	 * Every message view created so far, which receives updateUserInfo calls; access is guarded by
	 * the list's own lock.
	 */
	private ArrayList<UserInfoListener> items = new ArrayList<UserInfoListener>();
	private MessageListListener listener;
	private BaseMessageView.MessageActionListener itemClickListener;
	private PhotoPreviewHelper imageBrowser;
	/**
	 * Checked messages keyed by message id, so checking the same id twice keeps one entry; the map
	 * keeps them in the order they were checked.
	 */
	private LinkedHashMap<String, LocalMessage> selectedMessages = new LinkedHashMap<String, LocalMessage>();
	private boolean selectMode = false;
	private PlaybackTracker audioListener;

	/**
	 * The context must be a FragmentActivity, because the photo preview helper is built from it
	 * through a cast; any other context throws ClassCastException.
	 */
	public MessageListAdapter(Context context, ChatSession chatItem, MessageListListener listener) {
		super();

		this.context = context;
		this.listener = listener;
		this.chatItem = chatItem;

		this.itemClickListener = new BaseMessageView.MessageActionListener() {

			public void onStatusClick(BaseMessageView item) {
				LocalMessage message = item.getMessage();
				if ( message != null ) {
					if ( MessageListAdapter.this.listener != null ) {
						MessageListAdapter.this.listener.onAvatarClicked(message);
					}
				}
			}

			public void onContentLongClick(BaseMessageView item) {
				LocalMessage message = item.getMessage();
				if ( message != null ) {
					if ( MessageListAdapter.this.listener != null ) {
						MessageListAdapter.this.listener.onMessageLongClicked(message);
					}
				}
			}

			public void onContentClick(BaseMessageView item) {
				LocalMessage message = item.getMessage();
				if ( message != null ) {
					handleMessageClick(message);
				}
			}

			@Override
			public void onContentCheckedChanged(BaseMessageView item, boolean checked) {
				LocalMessage message = item.getMessage();
				if ( message != null ) {
					if ( checked ) {
						MessageListAdapter.this.selectedMessages.put(message.getMsgId(), message);
					} else {
						MessageListAdapter.this.selectedMessages.remove(message.getMsgId());
					}
				}
			}
		};

		this.imageBrowser = new PhotoPreviewHelper((FragmentActivity)this.context);
	}

	public void setSelectMode(boolean mode) {
		this.selectMode = mode;
		// Refreshes every row so each view shows or hides its selection control; selectedMessages
		// is left as it is.
		this.notifyDataSetChanged();
	}
	
	public void setAudioPlayerListener(PlaybackTracker listener) {
		this.audioListener = listener;
	}

	/**
	 * Returns null, not an empty list, when nothing is selected; otherwise returns a fresh copy in
	 * selection order.
	 */
	public ArrayList<LocalMessage> getSelectedMessages() {
		if ( this.selectedMessages.size() <= 0 ) {
			return null;
		} else {
			ArrayList<LocalMessage> messages = new ArrayList<LocalMessage>();
			messages.addAll(this.selectedMessages.values());
			return messages;
		}
	}

	@Override
	public int getCount() {
		return chatItem.getMessageCount();
	}

	@Override
	public Object getItem(int position) {
		return chatItem.getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The enum ordinal stays in range because getViewTypeCount returns the number of MessageType
	 * values.
	 */
	public int getItemViewType(int position) {
		return getMessageViewType(position).ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return MessageViewFactory.MessageType.values().length;
	}

	public MessageViewFactory.MessageType getMessageViewType(int position) {
		return MessageViewFactory.getMessageType(chatItem.getMessage(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewFactory.MessageType type = getMessageViewType(position);

		BaseMessageView view;
		// A new view gets the shared click listener and, if it is a voice view, the audio
		// listener; a recycled view keeps these from its first setup. The view is its own tag, so
		// a recycled convertView resolves back to the same BaseMessageView.
		if ( convertView == null ) {
			view = MessageViewFactory.createMessageView(this.context, type);

			view.setContentClickListener(this.itemClickListener);

			if ( view instanceof VoiceMessageView ){
				((VoiceMessageView)view).setAudioPlayerListener(this.audioListener);
			}

			addItemView(view);
			view.setTag(view);
		} else {
			view = (BaseMessageView) convertView.getTag();

			if ( view instanceof ImageMessageView ) {
				((ImageMessageView)view).updateHeader();
			}
		}

		LocalMessage msg = chatItem.getMessage(position);
		view.setMessage(msg);

		view.setSelectStatus(this.selectMode);

		if ( this.selectMode ) {
			view.setSelected(MessageListAdapter.this.selectedMessages.containsKey(msg.getMsgId()));
		}

		view.setTimestampVisibility(showTimestamp(position) ? View.VISIBLE : View.GONE);

		return view;
	}

	public void updateUserInfo(UserInfo userInfo) {
		synchronized (items) {
			for ( UserInfoListener listener : items ) {
				listener.onUserInfoUpdated(userInfo);
			}
		}
	}

	/*************************************************************************
	 *
	 *
	 * Private Methods
	 *
	 *
	 *************************************************************************/
	private ArrayList<WZMediaFile> collectMediaFiles(LocalMessage message, Integer[] retItem) {
		// Walks every message in order and collects media from voice messages only. retItem[0]
		// receives the clicked message's index among the collected items. For example, with voice
		// messages at positions 1, 4 and 6 and a click on position 4, three files come back and
		// retItem[0] is 1.
		ArrayList<WZMediaFile> mediaFiles = new ArrayList<WZMediaFile>();
		int index = 0;
		for ( int i = 0; i < this.chatItem.getMessageCount(); ++i ) {
			LocalMessage msg = this.chatItem.getMessage(i);

			if ( msg != null ) {
				MessageContent content = msg.getContent();

				if ( content instanceof VoiceMessage ) {

					if ( message.getMsgId().equals(msg.getMsgId())) {
						retItem[0] = index;
					}
					mediaFiles.add(((VoiceMessage)content).getMedia());
					index++;
				}
			}
		}

		return mediaFiles;
	}

	/**
	 * The first row always shows its time, and so does any row sent 300 seconds or more after the
	 * previous one. For a closer pair, index 1 shows no time; otherwise the two earlier messages
	 * decide. With messages at 0s, 100s and 200s, diffs is 100, preDiffs is 0 - 100 = -100 and
	 * curDiffs is 0 - 200 = -200, which is below 300, so row 2 shows no time.
	 */
	private boolean showTimestamp(int index) {
		if ( index == 0 ) {
			return true;
		}

		Date curDate = DateUtils.parseIsoDate(this.chatItem.getMessage(index).getSendTime());
		Date preDate = DateUtils.parseIsoDate(this.chatItem.getMessage(index - 1).getSendTime());

		// Seconds since the previous message
		long diffs = (curDate.getTime() - preDate.getTime()) / 1000;
		if ( diffs < 300 ) {
			if ( index < 2 ) {
				return false;
			}

			Date preDate2 = DateUtils.parseIsoDate(this.chatItem.getMessage(index - 2).getSendTime());

			long preDiffs = (preDate2.getTime() - preDate.getTime()) / 1000;
			long curDiffs = (preDate2.getTime() - curDate.getTime()) / 1000;

			if ( preDiffs >= 300 || curDiffs < 300 ) {
				return false;
			}
		}

		return true;
	}

    private void addItemView(UserInfoListener view) {
        synchronized (items) {
            items.add(view);
        }
    }

	/**
	 * Dispatches by content class. Image content goes to onTextClicked. Voice content calls
	 * onListClicked and then opens the preview on the collected voice media. Publish and
	 * shared-group content start activities that carry the info as an extra. The two red-packet
	 * kinds go to onInviteClicked and onActionClicked. Null content, or content of any other
	 * class, does nothing.
	 */
	private void handleMessageClick(LocalMessage message) {

		if ( message.getContent() != null ) {
			MessageContent content = message.getContent();

			if ( content instanceof ImageMessage ) {
				if ( listener != null ) {
					listener.onTextClicked(message);
				}
			} else if ( content instanceof VoiceMessage ) {
				if ( listener != null ) {
					listener.onListClicked();
				}

				Integer[] retItem = new Integer[1];
				ArrayList<WZMediaFile> mediaFiles = collectMediaFiles(message, retItem);
				if ( mediaFiles == null || mediaFiles.isEmpty() ) {
					return;
				}
				
				imageBrowser.previewPhotos(mediaFiles, retItem[0]);
			} else if ( content instanceof PublishContent ) {
				PublishInfo publishInfo = ((PublishContent)content).getPublishInfo();
				if ( publishInfo != null ){
					Intent intent = new Intent(context, PublishDetailActivity.class);
					intent.putExtra("publish_info", publishInfo);
					context.startActivity(intent);
				}
			} else if ( content instanceof ShareGroupContent ) {
				GroupInfo groupInfo = ((ShareGroupContent)content).getGroupInfo();
				if ( groupInfo != null ) {
					// Started by action string, not by class, so the target activity is resolved
					// through an intent filter.
					Intent intent = new Intent("com.sysato.me.ui.activity.group.GROUP_DETAIL_INTRACIRCLE_MARKET");
					intent.putExtra("group_info", groupInfo);
					context.startActivity(intent);
				}
			} else if ( content instanceof RedPacketContent ) {
				if ( listener != null ) {
					listener.onInviteClicked(message);
				}
			} else if ( content instanceof RedPacketContent2 ) {
				if ( listener != null ) {
					listener.onActionClicked(message);
				}
			}
		}
	}

	/**
	 * Callbacks from message rows; each one is called only when a listener has been set.
	 */
	public interface MessageListListener {

		public void onListClicked();

		public void onTextClicked(LocalMessage message);

		public void onMessageLongClicked(LocalMessage targetMessage);

		public void onAvatarClicked(LocalMessage targetMessage);

		public void onInviteClicked(LocalMessage targetMessage);

		public void onActionClicked(LocalMessage targetMessage);
	}
}
