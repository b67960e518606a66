/*
 * Shows the profile grid for a user: a header bound to a UserInfo and a three-column grid of cells
 * that open other screens. updateUserInfo stores the user and calls rebuildItems, which builds the
 * full self menu when the user's id equals the logged-in account's id and a three-entry list
 * otherwise. refreshCounts later rewrites only the badge counts of the first four self entries in
 * place. The items list is the state shared with ItemAdapter, which pads it to whole rows of blank
 * cells, and while a PositionListener is set, binding the group cell reports its on-screen centre.
 */
package com.sysato.me.ui.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.analytics.EventTracker;
import com.sysato.me.account.AccountManager;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.account.PublicAccountListActivity;
import com.sysato.me.ui.activity.activity.UserActivityListActivity;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.activity.common.QrCodeActivity;
import com.sysato.me.ui.activity.friend.FansListActivity;
import com.sysato.me.ui.activity.friend.MyFriendActivity;
import com.sysato.me.ui.activity.group.GroupListActivity;
import com.sysato.me.ui.activity.log.PublishDraftboxListActivity;
import com.sysato.me.ui.activity.show.UserShowListActivity;
import com.sysato.me.ui.activity.vote.UserVoteListActivity;
import com.sysato.me.ui.activity.wallet.WalletActivity;
import com.sysato.me.ui.view.ExpandableHeightGridView;
import com.sysato.me.ui.view.ProfileHeaderView;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {

    /**
     * Receives the centre of the group cell's icon, in window-global pixels from
     * getGlobalVisibleRect, just before that cell is drawn for the logged-in user.
     */
    public interface PositionListener {
        void onPreviewPosition(int x, int y);
    }

	/**
	 * User whose profile is shown; null until updateUserInfo gets a non-null value, and
	 * refreshCounts does nothing while it is null.
	 */
	private UserInfo userInfo;

	/**
	 * Cells backing the grid, in display order; rebuildItems replaces its content and
	 * refreshCounts edits the count of entries 0 to 3 by MenuType ordinal.
	 */
	private ArrayList<ProfileItem> items = new ArrayList<ProfileItem>();

    private ExpandableHeightGridView gridView;
	private ProfileHeaderView headerView;
	private ItemAdapter itemAdapter;

    private PositionListener positionListener;
	
    /**
     * Indexed by MenuType ordinal, so entries must stay in the enum's order and match menuTextIds
     * in length; a zero id makes buildSelfItems drop that cell.
     */
    private int[] menuIconIds = new int[] {
		R.drawable.icon_my_friend,
		R.drawable.icon_my_quan,
		R.drawable.icon_my_follows,
		R.drawable.icon_my_wallet,
		R.drawable.icon_my_show,
		R.drawable.icon_my_activities,
		R.drawable.icon_my_vote,
		R.drawable.icon_my_fans,
		R.drawable.icon_my_draft,
		R.drawable.icon_my_qr_code,
	};
    private int[] menuTextIds = new int[] {
		R.string.user_my_friend,
		R.string.user_my_circle,
		R.string.user_my_follows,
		R.string.user_my_wallet,
		R.string.user_my_show,
		R.string.user_my_activity,
		R.string.user_my_vote,
		R.string.user_my_fans,
		R.string.user_my_draft,
		R.string.user_my_qr_code,
	};
	
	/**
	 * Indexed by UserListType ordinal and paired with userListTextIds, for the list shown when
	 * viewing another user.
	 */
	private int[] userListIconIds = new int[] {
		R.drawable.icon_my_show,
		R.drawable.icon_my_activities,
		R.drawable.icon_my_vote,
	};
	
	private int[] userListTextIds = new int[] {
		R.string.users_show,
		R.string.users_activity,
		R.string.users_vote,
	};
	
	/**
	 * Declaration order is the grid order and the index into both menu arrays; ItemAdapter and
	 * refreshCounts also use the MY_GROUPS and MY_WALLET ordinals as list positions, which holds
	 * because no entry before MY_FANS is ever skipped.
	 */
	private enum MenuType {
		MY_FRIENDS,
		MY_GROUPS,
		MY_FOLLOWS,
		MY_WALLET,
		MY_SHOWS,
		MY_ACTIVITIES,
		MY_VOTES,
		MY_FANS,
		MY_DRAFTS,
        MY_QR_CODE,
	}
	
	private enum UserListType {
		USERS_SHOWS,
		USERS_ACTIVITIES,
		USERS_VOTES,
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter lives for the whole fragment; onActivityCreated attaches it to each new grid
		// view.
		itemAdapter = new ItemAdapter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_friend_profile, container, false);
        return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are looked up only here, so headerView and gridView stay null until this callback
		// has run.
		gridView = (ExpandableHeightGridView)getView().findViewById(R.id.woo_settings_info);
		// Three columns matches the padding to multiples of three in ItemAdapter.getCount.
		gridView.setNumColumns(3);
		gridView.setExpanded(true);
		gridView.setAdapter(itemAdapter);
		
		headerView = (ProfileHeaderView)getView().findViewById(R.id.woo_settings_user_info);
		headerView.setImagePreviewer(new PhotoPreviewHelper(getActivity()));
        headerView.setFocusable(true);
        headerView.setFocusableInTouchMode(true);
        headerView.requestFocus();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

    /**
     * Null input is ignored and keeps the previous user. The user is stored before the isAdded
     * check, so if the fragment isn't attached yet the grid can still be built later by
     * refreshCounts, which rebuilds while items is empty (only for the logged-in user).
     */
    public void updateUserInfo(UserInfo userInfo) {
        if (null == userInfo) {
            return;
        }

		this.userInfo = userInfo;

        if (!isAdded()) {
            return;
        }
		
		headerView.setUserInfo(userInfo);
		
		rebuildItems();
	}

    public void setPositionListener(PositionListener l) {
        positionListener = l;
    }

    /**
     * Updates only the badge counts of the friends, groups, follows and wallet cells, reading the
     * same sources as buildSelfItems, and avoids a full rebuild when the self menu is already in
     * place.
     */
    public void refreshCounts() {
        if (null == userInfo) return;

        // 不是登录用户不刷新
        if (userInfo.getUserId() != AccountManager.getInstance().getCurrentUser().getUserId()) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        // Items still empty or built for another user: rebuild them, which also reads the counts.
        if (items.size() <= MenuType.MY_WALLET.ordinal()) {
            // A self list holds at least nine cells, so it never lands here once built; the
            // three-cell list for another user (size 3, MY_WALLET ordinal 3) always does.
            rebuildItems();
            return;
        }

		// Follows and wallet are stored as 0 or 1; ItemAdapter only checks count > 0, so any
		// positive number shows the remind icon.
		items.get(MenuType.MY_FRIENDS.ordinal()).count = FriendManager.getInstance().getNewFriendCount();
		items.get(MenuType.MY_GROUPS.ordinal()).count = GroupManager.getInstance().getTotalApplyCount();
        items.get(MenuType.MY_FOLLOWS.ordinal()).count = FriendAccountManager.getInstance().isRecommendOfficialEnabled() ? 1 : 0;
        items.get(MenuType.MY_WALLET.ordinal()).count = WalletManager.getInstance().hasPendingEvents() ? 1 : 0;

        // Counts are edited on the existing ProfileItem objects, so notifying the adapter is
        // enough to redraw the remind icons.
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Requires userInfo to be non-null, which both callers check before calling.
     */
    private void rebuildItems() {
		items.clear();
		
		List<ProfileItem> itemList = null;
		
		if (userInfo.getUserId() == AccountManager.getInstance().getCurrentUser().getUserId()) {
			itemList = buildSelfItems();
		} else {
			itemList = buildOtherItems();
		}
		
		if (null == itemList || itemList.isEmpty()) {
			return;
		}
		
		items.addAll(itemList);
		itemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Walks MenuType in order and keeps a cell only when its icon id, text id and click listener
	 * are all set, so a case that sets no listener drops its entry. Each click records a self-page
	 * event before starting its screen. Example: a user whose role is not 1 gets nine cells, with
	 * drafts at position 7 and the QR code at 8.
	 */
	private List<ProfileItem> buildSelfItems() {
		List<ProfileItem> itemList = new ArrayList<ProfileItem>();
		
		for (MenuType type : MenuType.values()) {
			int iconResId = menuIconIds[type.ordinal()];
			int textResId = menuTextIds[type.ordinal()];
			int count = 0;
			View.OnClickListener onClickListener = null;
			
			switch (type) {
				case MY_FRIENDS:
					// Counts only decide the remind icon; entries without a count line keep 0 and
					// never show it.
					count = FriendManager.getInstance().getNewFriendCount();
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_FRIEND);
							Intent intent = new Intent(getActivity(), MyFriendActivity.class);
							startActivity(intent);
						}
					};
					break;
				case MY_GROUPS:
					count = GroupManager.getInstance().getTotalApplyCount();
					
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_GROUP);
							Intent intent = new Intent(getActivity(), GroupListActivity.class);
							startActivity(intent);
						}
					};
					break;
                case MY_FOLLOWS:
                    count = FriendAccountManager.getInstance().isRecommendOfficialEnabled() ? 1 : 0;
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_FOLLOWS);
                            Intent intent = new Intent(getActivity(), PublicAccountListActivity.class);
                            startActivity(intent);
                        }
                    };
                    break;
                case MY_WALLET:
                    count = WalletManager.getInstance().hasPendingEvents() ? 1 : 0;
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_WALLET);
                            Intent intent = new Intent(getActivity(), WalletActivity.class);
                            startActivity(intent);
                        }
                    };

                    break;
				case MY_SHOWS:
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_SHOWS);
							Intent intent = new Intent(getActivity(), UserShowListActivity.class);
							// The listener reads the userInfo field at click time, so it carries
							// whichever user updateUserInfo last stored, not the one present when
							// the cell was built.
							intent.putExtra("user_info", userInfo);
							startActivity(intent);
						}
					};
					break;
				case MY_ACTIVITIES:
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_ACTIVITY);
							Intent intent = new Intent(getActivity(), UserActivityListActivity.class);
							// Unlike the show, vote and QR entries, this one passes the logged-in
							// account's user rather than the userInfo field.
							intent.putExtra("user_info", AccountManager.getInstance().getCurrentUser());
							startActivity(intent);
						}
					};
					break;
				case MY_VOTES:
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_VOTE);
							Intent intent = new Intent(getActivity(), UserVoteListActivity.class);
							intent.putExtra("user_info", userInfo);
							startActivity(intent);
						}
					};
					break;
				case MY_FANS:
					// The continue skips the add below, so the fans cell exists only for role 1
					// and, without it, drafts and QR code move up one position.
					if (userInfo.getRole() != 1) {
						continue;
					}
					
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_FANS);
							Intent intent = new Intent(getActivity(), FansListActivity.class);
							startActivity(intent);
						}
					};
					break;
                case MY_DRAFTS:
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
							EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_DRAFT);
                            Intent intent = new Intent(getActivity(), PublishDraftboxListActivity.class);
                            startActivity(intent);
                        }
                    };
                    break;
                case MY_QR_CODE:
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
							EventTracker.trackSelfPageClick(getActivity(),
									EventTracker.SelfPageClick.SELF_PAGE_CLICK_QRCODE);
                            Intent intent = new Intent(getActivity(), QrCodeActivity.class);
                            intent.putExtra("user_info", userInfo);
                            startActivity(intent);
                        }
                    };
                    break;
				default:
					break;
			}
			
			if (0 != iconResId
					&& 0 != textResId
					&& null != onClickListener) {
				itemList.add(new ProfileItem(
						iconResId,
						getString(textResId),
						count,
						onClickListener));
			}
		}
		
		return itemList;
	}
	
	/**
	 * Same filter as buildSelfItems but over UserListType, with no click tracking and count always
	 * 0, so these cells never show the remind icon; each passes the viewed user to its list
	 * screen.
	 */
	private List<ProfileItem> buildOtherItems() {
		List<ProfileItem> itemList = new ArrayList<ProfileItem>();
		
		for (UserListType type : UserListType.values()) {
			int iconResId = userListIconIds[type.ordinal()];
			int textResId = userListTextIds[type.ordinal()];
			int count = 0;
			View.OnClickListener onClickListener = null;
			
			switch (type) {
				case USERS_SHOWS:
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), UserShowListActivity.class);
							intent.putExtra("user_info", userInfo);
							startActivity(intent);
						}
					};
					break;
				case USERS_ACTIVITIES:
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), UserActivityListActivity.class);
							intent.putExtra("user_info", userInfo);
							startActivity(intent);
						}
					};
					break;
				case USERS_VOTES:
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), UserVoteListActivity.class);
							intent.putExtra("user_info", userInfo);
							startActivity(intent);
						}
					};
					break;
				default:
					break;
			}
			
			if (0 != iconResId
					&& 0 != textResId
					&& null != onClickListener) {
				itemList.add(new ProfileItem(
						iconResId,
						getString(textResId),
						count,
						onClickListener));
			}
		}
		
		return itemList;
	}
	
	
	/**
	 * Serves items to the grid and fills the last row with blank cells of a second view type.
	 */
	class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int count = 0;
			
			// 补齐为3的倍数，多出的格子显示为空白
			if (!items.isEmpty()) {
				// Example: 10 items gives 10 / 3 = 3 rows, the remainder 1 adds a fourth, so 12
				// cells with positions 10 and 11 blank; 9 items gives 9; an empty list gives 0.
				count = items.size() / 3;
				if (items.size() % 3 > 0) {
					++count;
				}
				
				count *= 3;
			}
			
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end of items are padding cells; they return null here and -1 from
			// getItemId.
			return (position < items.size()) ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return (position < items.size()) ? position : -1;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 0 is a real cell and type 1 a padding cell; with getViewTypeCount returning 2
			// the grid recycles each kind only into the same kind.
			return (position < items.size()) ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Caches the four child views of one inflated cell, stored as that cell's tag.
		 */
		private class ViewHolder {
			ImageView icon;
			TextView text;
			ImageView remindIcon;
            ImageView newIcon;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int itemViewType = getItemViewType(position);
			
			ViewHolder holder = null;
			
			// Both view types inflate the same layout; only visibility differs between them.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.user_profile_item, parent, false);

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.user_profile_item_icon);
				holder.text = (TextView) convertView.findViewById(R.id.user_profile_item_text);
				holder.remindIcon = (ImageView) convertView.findViewById(R.id.user_profile_item_remind);
                holder.newIcon = (ImageView) convertView.findViewById(R.id.user_profile_item_new);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (1 == itemViewType) {
				// INVISIBLE keeps the icon and text space so blank cells keep the row's height,
				// while the two badge icons are removed.
				holder.icon.setVisibility(View.INVISIBLE);
				holder.text.setVisibility(View.INVISIBLE);
				holder.remindIcon.setVisibility(View.GONE);
                holder.newIcon.setVisibility(View.GONE);
			}
			else {
				ProfileItem item = items.get(position);
				
				// Set on every bind because a recycled view may still hold another position's
				// listener.
				convertView.setOnClickListener(item.listener);
				
				holder.icon.setImageResource(item.iconRes);
				holder.text.setText(item.text);
				if (item.count > 0) {
					holder.remindIcon.setVisibility(View.VISIBLE);
				} else {
					holder.remindIcon.setVisibility(View.GONE);
				}

                // Position 3 is the wallet cell only in the self menu; the three-cell list for
                // another user never reaches position 3.
                if (position == MenuType.MY_WALLET.ordinal()) {
                    holder.newIcon.setVisibility(
                            WalletManager.getInstance().isWalletHotNew() ? View.VISIBLE : View.GONE);
                } else {
                    holder.newIcon.setVisibility(View.GONE);
                }

                // 通知监听者圈子图标的坐标
                if (positionListener != null) {
                    // The id check keeps position 1 of another user's list, the activities cell,
                    // from reporting.
                    if (userInfo.getUserId() == AccountManager.getInstance().getCurrentUser().getUserId()) {
                        if (position == MenuType.MY_GROUPS.ordinal()) {
                            final View icon = holder.icon;
                            // One-shot: the listener removes itself on its first pre-draw, after
                            // layout, when the icon has a real position; every bind of the cell
                            // adds a new one.
                            ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    icon.getViewTreeObserver().removeOnPreDrawListener(this);
                                    Rect rect = new Rect();
                                    icon.getGlobalVisibleRect(rect);
                                    positionListener.onPreviewPosition(rect.centerX(), rect.centerY());
                                    return true;
                                }
                            };
                            icon.getViewTreeObserver().addOnPreDrawListener(listener);
                        }
                    }
                }
			}
			
			return convertView;
		}
	}
	
	
	/**
	 * Mutable cell data; refreshCounts rewrites count directly on the instances held in items.
	 */
	class ProfileItem {
		int iconRes;
		String text;
		int count;
		View.OnClickListener listener;
		
		public ProfileItem(int iconRes, String text, int count,
				View.OnClickListener onClickListener) {
			this.iconRes = iconRes;
			this.text = text;
			this.count = count;
			this.listener = onClickListener;
		}
	}
}
