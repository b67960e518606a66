/*
 * Keeps the signed-in user's chat groups, their members and per-group apply counts in step between
 * the server, the local GroupDao store and listeners. Each public request builds a GroupCommand
 * with a callback and posts it to the inherited handler. Callbacks write results through GroupDao
 * and report them with notifyListeners or notifyEmpty and a numeric code. Push events arrive
 * through the GroupListener methods near the end, which patch stored rows, adjust stored member
 * counts and often re-fetch the group from the server. getInstance creates and starts the shared
 * instance for the current account.
 */
package com.sysato.me.d.group;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.dao.GroupDao;
import com.sysato.me.model.response.Group;
import com.sysato.me.model.response.GroupAllNewMemberListResponse;
import com.sysato.me.model.response.GroupNewMemberListResponse;
import com.sysato.me.model.response.GroupRequest;
import com.sysato.me.model.response.PermissionGroup;
import com.sysato.me.model.response.ReplyJoinedGroupCommentResponse;
import com.sysato.me.model.vo.GroupApplyInfo;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.receiver.GroupListener;
import com.sysato.me.receiver.PushReceiver;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.NotifySetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends MessageDispatcher for the handler, context, started flag and listener notification used
 * throughout. Implements GroupListener so PushReceiver can deliver group push events to it.
 */
public class GroupManager extends MessageDispatcher implements GroupListener {

	/**
	 * Set lazily by getInstance without synchronization and cleared by clearInstance.
	 */
	private static GroupManager instance = null;
	private static final String TAG = GroupManager.class.getSimpleName();
	/**
	 * Apply counts keyed by group id. They are filled from preferences in start, raised by
	 * onGroupRequest and onMemberMuted, and zeroed by clearApplyCount. After each change
	 * saveApplyInfos writes the whole map back.
	 */
	private Map<Long, GroupApplyInfo> applyInfos = new HashMap<Long, GroupApplyInfo>();

	public static GroupManager getInstance() {
		if (instance == null) {
			// Binds the instance to whichever user AccountManager reports at this moment. When the
			// account changes, clearInstance is needed so the next call builds an instance for the
			// new user id instead of returning the old one.
			instance = new GroupManager(AccountManager.getInstance().getUserId());

			// start is guarded by the started flag, so apply counts load only on this first
			// creation.
			instance.start(WooApplication.getInstance().getApplicationContext());
		}

		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Id of the account this manager serves. It is the owner key for every GroupDao group query
	 * and is stamped onto the current user's own member rows.
	 */
	private long userId;

	/**
	 * Scratch buffer for the pages of a running syncGroupList. It is cleared on the first page and
	 * on every way a sync ends, so it is not the group list; getGroups reads GroupDao instead.
	 */
	private ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();

	/**
	 * Per-group page buffers for member fetches. An entry exists only while a fetch for that group
	 * is in flight, and every ending path removes it, so requestGroupMembers uses its presence to
	 * drop duplicate requests.
	 */
	private HashMap<Long, ArrayList<GroupMemberInfo>> groupMembers = new HashMap<Long, ArrayList<GroupMemberInfo>>();
	/**
	 * Filtered, ordered result of the last requestPermissionGroups. getPermissionGroups hands out
	 * this same list object, which is cleared and refilled in place.
	 */
	private ArrayList<PermissionGroup> permissionGroups = new ArrayList<PermissionGroup>();

	/**
	 * True from syncGroupList until the sync ends on any path (last page, stop, error or invalid
	 * command). Overlapping sync requests are therefore dropped instead of interleaving their
	 * pages in groups.
	 */
	private boolean syncing = false;
	/**
	 * Checked between pages of group and member fetches. When false, the next page is not
	 * requested and the partial result is discarded. It starts false, so setActive(true) must be
	 * called before a multi-page fetch can get past its first page.
	 */
	private boolean active;

	public GroupManager(long uid) {
		super();
		userId = uid;
		// Registers through PushReceiver so that the GroupListener callbacks below receive group
		// push events.
		PushReceiver.setGroupListener(this);
	}

	@Override
	public void start(Context context) {
		// Guards against a second start, so loadApplyInfos never re-reads preferences over counts
		// already changed in memory.
		if (!this.started) {
			super.start(context);
			loadApplyInfos();
		}
	}

	public void setActive(boolean b) {
		active = b;
	}

	public List<GroupInfo> getGroups() {
		return GroupDao.loadGroups(userId);
	}

	public ArrayList<PermissionGroup> getPermissionGroups() {
		return permissionGroups;
	}

	public GroupInfo getGroup(long groupId) {
		return GroupDao.loadGroup(groupId, userId);
	}

	public GroupMemberInfo getGroupMember(long userId, long groupId) {
		return GroupDao.loadGroupMember(userId, groupId);
	}

	public String getMemberAlias(long userId, long groupId) {
		GroupMemberInfo memberInfo = getGroupMember(userId, groupId);

		return memberInfo == null ? null : memberInfo.getAlias();
	}

	public boolean isGroupMuted(long groupId) {
		boolean isGroupMuted = false;
		GroupMemberInfo groupInfo = GroupDao.loadGroupMember(userId, groupId);
		if (groupInfo != null) {
			// A non-null getMsgMode decides by receive mode: the group counts as muted for any
			// mode other than RECEIVE_AND_NOTIFY. Without a mode, isDisturbTurnOn decides. If the
			// current user has no stored member row, the result is false.
			if (groupInfo.getMsgMode() != null) {
				isGroupMuted = groupInfo.getMsgReceiveMode() != NotifySetting.RECEIVE_AND_NOTIFY;
			} else {
				isGroupMuted = groupInfo.isDisturbTurnOn();
			}
		}

		return isGroupMuted;
	}

	// sync group list

	public void syncGroupList() {
		LogManager.info(TAG, "Sync group list");

		// Only one sync runs at a time; a call made during a sync only logs. The sync starts from
		// a null cursor, which the page callback treats as the first page.
		if (!syncing) {
			syncing = true;
			fetchGroupList(null);
		}
	}

	/**
	 * Fetches one page of groups, and the page callback calls this method again with the next
	 * cursor until the server returns an empty one. Example: the first page (null cursor) clears
	 * groups and adds 20. Its nextCursor is "b" and active is true, so the next page is fetched.
	 * That page adds 5 and has an empty nextCursor, so all 25 groups go to syncLocalGroups, 400001
	 * is sent, and the buffer and syncing flag are reset.
	 */
	private void fetchGroupList(final String cursor) {
		GroupCommand.GroupListCallback callback = new GroupCommand.GroupListCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Sync group failed invalid command");
				// The failure paths report 400002 with an error code (10000001 for an invalid
				// command). They drop any collected pages and clear syncing so that a later
				// syncGroupList can start again.
				notifyListeners(400002, 10000001);
				groups.clear();
				syncing = false;
			}

			@Override
			public void onGroups(final ArrayList<Group> list, final String nextCursor) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// An empty cursor marks the first page, so leftovers from an earlier,
						// interrupted sync are dropped here.
						if (TextUtils.isEmpty(cursor)) {
							groups.clear();
						}

						if (list != null && (!list.isEmpty())) {
							// One UserInfo carrying the current user id is shared by every member
							// row saved from this page. The member_info embedded in a group is
							// stored as the current user's row for that group.
							UserInfo userInfo = new UserInfo();
							userInfo.setUserId(userId);

							for (Group group : list) {
								if (group.getMember_info() != null) {
									GroupMemberInfo memberInfo = new GroupMemberInfo(group.getMember_info());
									memberInfo.setGroupId(group.getId());
									memberInfo.setUserInfo(userInfo);
									GroupDao.saveGroupMember(memberInfo);
								}

								// Every group on the page is kept, whether or not it carries
								// member info.
								groups.add(new GroupInfo(group));
							}
						}

						// An empty next cursor means this is the last page. Reconciliation with
						// storage waits until now because syncLocalGroups deletes any stored group
						// missing from the list, which a partial list would cause wrongly.
						if (TextUtils.isEmpty(nextCursor)) {
							syncLocalGroups(groups);
							notifyEmpty(400001);
							groups.clear();
							syncing = false;
						} else {
							// Stopping here leaves storage untouched, because syncLocalGroups
							// never ran for this sync.
							if (active) {
								fetchGroupList(nextCursor);
							} else {
								LogManager.info(TAG, "Logout... stop get group list");
								groups.clear();
								syncing = false;
							}
						}
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Sync group failed --- " + errorCode);
				notifyListeners(400002, errorCode);
				groups.clear();
				syncing = false;
			}
		};

		// The command is built with the inherited context and runs when the handler processes it.
		// Its result comes back through the callback above.
		GroupCommand command = GroupCommand.syncGroup(context, cursor, callback);
		handler.post(command);
	}

	// create chat group

	public void createChatGroup(ArrayList<UserInfo> list, String message) {
		// On success, saving and notifying are posted to the handler: the returned group is saved,
		// 400006 is sent with it, then 400001 with no payload. Both failure paths send 400007 with
		// the error code.
		LogManager.info(TAG, "Create chat group with " + list.size() + " users, name " + message);

		GroupCommand.CreateGroupCallback callback = new GroupCommand.CreateGroupCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Create chat group failed invalid command");
				notifyListeners(400007, 10000001);
			}

			@Override
			public void onGroupCreated(final GroupInfo group) {
				LogManager.info(TAG, "Create chat group success");
				handler.post(new Runnable() {

					@Override
					public void run() {
						saveGroup(group);
						notifyListeners(400006, group);
						notifyEmpty(400001);
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Create chat group failed --- " + errorCode);
				notifyListeners(400007, errorCode);
			}
		};

		GroupCommand command = GroupCommand.createChatGroup(context, list, message, callback);
		handler.post(command);
	}

	/**
	 * Same flow as createChatGroup, but sends 400018 on success and 400019 on failure. The code
	 * argument is passed to the command unchanged.
	 */
	public void createFaceToFaceGroup(int code) {
		LogManager.info(TAG, "Create group face to face, code " + code);

		GroupCommand.CreateGroupCallback callback = new GroupCommand.CreateGroupCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Create group face to face failed invalid command");
				notifyListeners(400019, 10000001);
			}

			@Override
			public void onGroupCreated(final GroupInfo group) {
				LogManager.info(TAG, "Create group face to face success");
				handler.post(new Runnable() {

					@Override
					public void run() {
						saveGroup(group);
						notifyListeners(400018, group);
						notifyEmpty(400001);
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Create group face to face failed --- " + errorCode);
				notifyListeners(400019, errorCode);
			}
		};

		GroupCommand command = GroupCommand.createFaceToFaceGroup(context, code, callback);
		handler.post(command);
	}

	// member

	public ArrayList<GroupMemberInfo> getGroupMembers(long groupId) {
		// Returns only what GroupDao has stored. requestGroupMembers refreshes these rows from the
		// server.
		return GroupDao.loadGroupMembers(groupId);
	}

	public void requestGroupMembers(final long groupId) {
		LogManager.info(TAG, "Get group member from server: " + groupId);

		// A present entry means a fetch for this group is already running, so the call does
		// nothing. The empty list put here is the buffer that fetchGroupMembers fills.
		ArrayList<GroupMemberInfo> list = groupMembers.get(groupId);

		if (list == null) {
			list = new ArrayList<GroupMemberInfo>();
			groupMembers.put(groupId, list);
			fetchGroupMembers(groupId, null);
		}
	}

	/**
	 * Pages through the members of one group, appending each page to its groupMembers buffer. Only
	 * after the last page are the stored rows for the group deleted and replaced by the buffer,
	 * and 400008 is sent with the group id. A failed or stopped fetch therefore leaves the old
	 * rows in place. Errors send 400009 with a Bundle holding the group id and error code.
	 */
	private void fetchGroupMembers(final long groupId, final String cursor) {
		GroupCommand.GroupMembersCallback callback = new GroupCommand.GroupMembersCallback() {

			@Override
			public void onInvalidCommand() {
				// Routes into onError, so an invalid command also clears the in-flight entry and
				// reports 400009.
				onError(10000001);
			}

			@Override
			public void onMembers(final ArrayList<GroupMemberInfo> members, final String nextCursor) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Relies on requestGroupMembers having put this entry before the first
						// page was requested.
						ArrayList<GroupMemberInfo> list = groupMembers.get(groupId);

						if (TextUtils.isEmpty(cursor)) {
							list.clear();
						}

						if (members != null && (!members.isEmpty())) {
							list.addAll(members);
						}

						if (TextUtils.isEmpty(nextCursor)) {
							// Deleting before saving replaces the whole stored member set, which
							// drops rows for users who are no longer returned.
							GroupDao.deleteGroupMembers(groupId);
							GroupDao.saveGroupMembers(list);
							list.clear();
							groupMembers.remove(groupId);
							notifyListeners(400008, groupId);
						} else {
							if (active) {
								fetchGroupMembers(groupId, nextCursor);
							} else {
								LogManager.info(TAG, "Logout... stop get group member list");
								list.clear();
								groupMembers.remove(groupId);
							}
						}
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Get group member from server failed --- " + errorCode);
				// Removing the entry lets a later requestGroupMembers retry. Any pages already
				// collected are discarded with it.
				groupMembers.remove(groupId);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_id", groupId);
				bundle.putSerializable("group_errorCode", errorCode);
				notifyListeners(400009, bundle);
			}
		};

		GroupCommand command = GroupCommand.getGroupMembers(context, groupId, cursor, callback);
		handler.post(command);
	}

	public void inviteMembers(final ArrayList<UserInfo> list, final long groupId) {
		LogManager.info(TAG, "Invite " + list.size() + " user to group " + groupId);

		GroupCommand.InviteMembersCallback callback = new GroupCommand.InviteMembersCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Invite user failed --- " + 10000001);
				notifyListeners(400011, 10000001);
			}

			@Override
			public void onInvited(ArrayList<GroupMemberInfo> members) {
				LogManager.info(TAG, "Invite user success");

				// The rows returned for the invitees are saved. Only invitees whose returned
				// status is 0 are added to the stored member count: for example, statuses 0, 0 and
				// 1 raise a count of 10 to 12. The group is then re-fetched through
				// fetchMissedGroup to pick up the server's own values. This work runs directly in
				// the callback, not through the handler.
				if (members != null && (!members.isEmpty())) {
					GroupDao.saveGroupMembers(members);
				}

				GroupInfo group = GroupDao.loadGroup(groupId, userId);

				if (group != null) {
					int count = 0;

					for (GroupMemberInfo memberInfo : members) {
						if (memberInfo.getStatus() == 0) {
							++count;
						}
					}

					group.setMemberCount(group.getMemberCount() + count);
					saveGroup(group);
					fetchMissedGroup(group);
				}

				notifyListeners(400010, members);
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Invite user failed --- " + errorCode);
				notifyListeners(400011, errorCode);
			}
		};

		GroupCommand command = GroupCommand.inviteMembers(context, list, groupId, callback);
		handler.post(command);
	}

	public void removeMembers(final ArrayList<GroupMemberInfo> members, final long groupId) {

		GroupCommand.RemoveCallback removeCallback = new GroupCommand.RemoveCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Remove member failed --- " + 10000001);
				notifyListeners(400036, 10000001);
			}

			@Override
			public void onSucceeded() {
				int count = 0;
				// Every member passed in counts as removed, and each row is deleted by its user
				// id. The stored count drops by the list size, so 12 with 3 removed becomes 9.
				// Success sends 400037 with no payload; failures send 400036.
				for (GroupMemberInfo removeInfo : members) {
					++count;
					GroupDao.deleteGroupMember(removeInfo.getUserInfo().getUserId(), groupId);
				}

				GroupInfo group = GroupDao.loadGroup(groupId, userId);

				if (group != null) {
					group.setMemberCount(group.getMemberCount() - count);
					saveGroup(group);
					fetchMissedGroup(group);
				}

				notifyEmpty(400037);
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Remove member failed --- " + errorCode);
				notifyListeners(400036, errorCode);
			}
		};

		GroupCommand command = GroupCommand.removeGroupMembers(context, removeCallback, members, groupId);
		handler.post(command);
	}

	// update

	public void updateGroupInfo(final GroupInfo groupInfo, final String icon) {
		// Reuses the create-group callback type. The updated group from the server is saved,
		// 400012 and then 400003 both receive it, and 400001 follows with no payload. Failures
		// send 400013.
		LogManager.info(TAG, "Update group info, group: " + groupInfo.getId());
		GroupCommand.CreateGroupCallback callback = new GroupCommand.CreateGroupCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Update group info failed --- " + 10000001);
				notifyListeners(400013, 10000001);
			}

			@Override
			public void onGroupCreated(final GroupInfo group) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						saveGroup(group);
						notifyListeners(400012, group);
						notifyListeners(400003, group);
						notifyEmpty(400001);
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Update group info failed --- " + errorCode);
				notifyListeners(400013, errorCode);
			}
		};

		GroupCommand command = GroupCommand.updateGroupInfo(context, groupInfo, icon, callback);
		handler.post(command);
	}

	public void updateMemberInfo(final GroupMemberInfo groupMemberInfo) {
		LogManager.info(TAG, "Update group member information: " + groupMemberInfo.getDisplayName() + ", group"
		        + groupMemberInfo.getId());
		GroupCommand.MemberInfoCallback callback = new GroupCommand.MemberInfoCallback() {

			@Override
			public void onInvalidCommand() {
				// Both failure paths go through reportError. Its Bundle carries the error code and
				// the member info as sent, so listeners of 400021 receive the edit that failed.
				// Success stores the server's version and sends 400020.
				reportError(10000001);
			}

			@Override
			public void onMemberUpdated(GroupMemberInfo info) {
				GroupDao.saveGroupMember(info);
				notifyListeners(400020, info);
			}

			@Override
			public void onError(int errorCode) {
				reportError(errorCode);
			}

			private void reportError(int errorCode) {
				LogManager.info(TAG, "Update group member info failed --- " + errorCode);
				Bundle bundle = new Bundle();
				bundle.putInt("group_errorCode", errorCode);
				bundle.putSerializable("group_member_info", groupMemberInfo);
				notifyListeners(400021, bundle);
			}

		};

		GroupCommand command = GroupCommand.updateMemberInfo(context, groupMemberInfo, callback);

		handler.post(command);
	}

	// quit

	public void quitGroup(final GroupInfo groupInfo) {
		// The group is removed locally only after the server confirms, together with its members
		// and chat thread. Listeners then get 400001 with the group and 400014 with its id.
		LogManager.info(TAG, "Quit group: " + groupInfo.getId());
		GroupCommand.RemoveCallback callback = new GroupCommand.RemoveCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Quit group failed --- " + 10000001);
				notifyListeners(400015, 10000001);
			}

			@Override
			public void onSucceeded() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						deleteGroupLocally(groupInfo);
						notifyListeners(400001, groupInfo);
						notifyListeners(400014, groupInfo.getId());
					}

				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Quit group failed --- " + errorCode);
				notifyListeners(400015, errorCode);
			}
		};

		GroupCommand command = GroupCommand.quitGroup(context, groupInfo.getId(), callback);
		handler.post(command);
	}

	/**
	 * Drops the group from local storage without any server call, posted to the handler.
	 * Afterwards it sends 400005 with the group and 400014 with its id.
	 */
	public void removeGroupLocally(final GroupInfo groupInfo) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				deleteGroupLocally(groupInfo);
				notifyListeners(400005, groupInfo);
				notifyListeners(400014, groupInfo.getId());
			}
		});
	}

	/**
	 * Either argument may be null and is then skipped. A member without UserInfo is stamped with
	 * the current user id before saving, so it is stored as the current user's row.
	 */
	public void saveGroupAndMember(GroupInfo group, GroupMemberInfo member) {
		if (group != null) {
			GroupDao.saveGroup(group, userId);
		}

		if (member != null) {
			if (member.getUserInfo() == null) {
				UserInfo info = new UserInfo();
				info.setUserId(userId);
				member.setUserInfo(info);
			}

			GroupDao.saveGroupMember(member);
		}
	}

	// permissions group

	public void requestPermissionGroups() {
		// The result is rebuilt on the handler from the server list and announced with 400022 and
		// no payload; readers then call getPermissionGroups. Failures send 400023 with the error
		// code.
		LogManager.info(TAG, "Get permission group");
		GroupCommand.PermissionGroupsCallback callback = new GroupCommand.PermissionGroupsCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Get permission group failed --- " + 10000001);
				notifyListeners(400023, 10000001);
			}

			@Override
			public void onPermissionGroups(final ArrayList<PermissionGroup> groups) {
				LogManager.info(TAG, "Get permission group success");
				handler.post(new Runnable() {

					@Override
					public void run() {
						ArrayList<PermissionGroup> administratorGroups = new ArrayList<PermissionGroup>();
						ArrayList<PermissionGroup> publicGroups = new ArrayList<PermissionGroup>();
						ArrayList<PermissionGroup> privateGroups = new ArrayList<PermissionGroup>();
						UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
						boolean isAdministrator = false;
						// Only a current user with role 1 (isAdministrator) is filtered: they keep
						// just groups that are private or office-public. Everyone else keeps all
						// groups.
						if(userInfo != null && userInfo.getRole() == 1){
							isAdministrator = true;
						}
						for (PermissionGroup group : groups) {
							if(isAdministrator && !(group.isPrivateGroup() || group.isOfficePublicGroup())){
								continue;
							}
							if (group.isPublicGroup()) {
								publicGroups.add(group);
							} else if (group.isPrivateGroup()) {
								privateGroups.add(group);
							} else {
								administratorGroups.add(group);
							}
						}

						// The buckets are filled by testing isPublicGroup first, then
						// isPrivateGroup, and anything else goes last; the list is rebuilt in the
						// order public, private, other. Example: with role 1 and groups P (public
						// only), Q (private) and R (office-public), P is skipped and Q goes to
						// private. R goes to public or other, depending on its isPublicGroup
						// result.
						permissionGroups.clear();
						permissionGroups.addAll(publicGroups);
						permissionGroups.addAll(privateGroups);
						permissionGroups.addAll(administratorGroups);
						notifyEmpty(400022);
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Get permission group failed --- " + errorCode);
				notifyListeners(400023, errorCode);
			}
		};

		GroupCommand command = GroupCommand.getPermissionGroups(context, callback);
		handler.post(command);
	}

	/**
	 * Wraps a bare id in an otherwise empty GroupInfo, so requestGroupInfo can be used when only
	 * the id is known.
	 */
	public void fetchGroupInfo(long groupId) {
		GroupInfo info = new GroupInfo();
		info.setId(groupId);
		requestGroupInfo(info);
	}

	public void requestGroupInfo(final GroupInfo group) {
		LogManager.info(TAG, "Get group info, group: " + group.getId());

		GroupCommand.GroupInfoCallback callback = new GroupCommand.GroupInfoCallback() {

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Get group info failed --- " + errorCode);
				notifyListeners(400027, errorCode);
			}

			@Override
			public void onInvalidCommand() {
				onError(10000001);
			}

			@Override
			public void onGroupInfo(final GroupInfo group, final GroupMemberInfo groupMember) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Before saving, the returned member row is stamped as the current user's
						// row in this group.
						if (groupMember != null) {
							UserInfo info = new UserInfo();
							info.setUserId(userId);
							groupMember.setGroupId(group.getId());
							groupMember.setUserInfo(info);

							GroupDao.saveGroupMember(groupMember);
						}

						// The group itself is written only if it is already stored, so looking up
						// a group the user is not in does not add it to the local list. Listeners
						// still receive 400028 with the group.
						if (GroupDao.loadGroup(group.getId(), userId) != null) {
							saveGroup(group);
						}

						notifyListeners(400028, group);
					}
				});
			}

		};

		GroupCommand command = GroupCommand.getGroupInfo(context, group, callback);
		handler.post(command);
	}

	/**
	 * Zeroes the count and persists the whole map; the entry stays in the map with count 0. A
	 * group without an entry is ignored and nothing is sent.
	 */
	public void clearApplyCount(long groupId) {
		GroupApplyInfo info = applyInfos.get(groupId);

		if (info != null) {
			info.setApplyCount(0);
			saveApplyInfos();
			notifyListeners(400054, groupId);
		}
	}

	public void clearAllApplyCounts() {
		if (!applyInfos.isEmpty()) {
			// Each entry is zeroed through clearApplyCount, so preferences are rewritten and
			// 400054 is sent once per group. Iterating the values while calling it works because
			// it only changes the entry, not the map's keys.
			for (GroupApplyInfo info : applyInfos.values()) {
				clearApplyCount(info.getGroupId());
			}
		}
	}

	/**
	 * Sums the counts of all groups: entries of 2, 0 and 3 give 5. An empty map gives 0.
	 */
	public int getTotalApplyCount() {
		int count = 0;

		if (!applyInfos.isEmpty()) {
			for (GroupApplyInfo info : applyInfos.values()) {
				count += info.getApplyCount();
			}
		}

		return count;
	}

	/**
	 * Returns 0 both for an unknown group and for a group whose count was cleared.
	 */
	public int getApplyCount(long groupId) {
		int count = 0;

		if (!applyInfos.isEmpty()) {
			GroupApplyInfo info = applyInfos.get(groupId);

			if (info != null) {
				count = info.getApplyCount();
			}
		}

		return count;
	}

	/**
	 * The preference key embeds userId, so each account keeps its own counts. A missing or empty
	 * stored string, or a null parse result, leaves the map empty. When entries repeat a group id,
	 * the last one wins.
	 */
	private void loadApplyInfos() {
		String preferenceKey = String.format("woozai_notification_joined_group_%d", userId);
		String strJson = PreferenceStore.getString2(preferenceKey);

		if (!TextUtils.isEmpty(strJson)) {
			ArrayList<GroupApplyInfo> list = GroupApplyInfo.getApplyInfos(strJson);

			if (list != null) {
				if (!(list.isEmpty())) {
					for (GroupApplyInfo info : list) {
						applyInfos.put(info.getGroupId(), info);
					}
				}
			}
		}
	}

	/**
	 * Writes the full map every time, zeroed entries included. An empty map still overwrites the
	 * stored value, using an empty list.
	 */
	private void saveApplyInfos() {
		ArrayList<GroupApplyInfo> list = new ArrayList<GroupApplyInfo>();

		if (!applyInfos.isEmpty()) {
			list.addAll(applyInfos.values());
		}

		String preferenceKey = String.format("woozai_notification_joined_group_%d", userId);
		String strJson = GroupApplyInfo.getApplyInfosJson(list);
		PreferenceStore.putString(preferenceKey, strJson);
	}

	/**
	 * Treats the fetched list as complete. Every stored group whose id is absent from it is
	 * deleted with its members and chat thread and reported with 400004; then all fetched groups
	 * are saved over the local rows. Example: stored ids 1, 2 and 3 with fetched ids 2, 3 and 4
	 * delete 1 and save 2, 3 and 4. The map is used only for id lookups.
	 */
	private void syncLocalGroups(ArrayList<GroupInfo> syncGroups) {
		HashMap<Long, GroupInfo> groupInfos = new LinkedHashMap<Long, GroupInfo>();

		for (GroupInfo info : syncGroups) {
			groupInfos.put(info.getId(), info);
		}

		List<GroupInfo> localGroups = GroupDao.loadGroups(userId);

		if (localGroups != null) {
			if (!localGroups.isEmpty()) {
				for (GroupInfo info : localGroups) {
					if (!groupInfos.containsKey(info.getId())) {
						deleteGroupLocally(info);
						notifyListeners(400004, info);
					}
				}
			}
		}

		GroupDao.saveGroups(syncGroups, userId);
	}

	/**
	 * Logs the save and stores the group under the current user. Apart from saveGroupAndMember and
	 * syncLocalGroups, every group write in this class goes through here.
	 */
	private void saveGroup(GroupInfo groupInfo) {
		LogManager.info(TAG, "Save group: " + groupInfo.getName());
		GroupDao.saveGroup(groupInfo, userId);
	}

	/**
	 * The log line needs getUserInfo() to be non-null. Only the role-change paths use this method;
	 * other paths call GroupDao.saveGroupMember directly.
	 */
	private void saveGroupMember(GroupMemberInfo groupMemberInfo) {
		LogManager.info(TAG, "Save group member: " + groupMemberInfo.getUserInfo().getUserId());
		GroupDao.saveGroupMember(groupMemberInfo);
	}

	/**
	 * Removes the group's members, then the group row, then clears the chat thread stored under
	 * the group id. No listener is notified here; each caller sends its own code.
	 */
	private void deleteGroupLocally(GroupInfo groupInfo) {
		LogManager.info(TAG, "Delete group: " + groupInfo.getName());
		GroupDao.deleteGroupMembers(groupInfo.getId());
		GroupDao.deleteGroup(groupInfo.getId(), userId);
		ChatMessageManager.getInstance().clearThread(groupInfo.getId());
	}

	public void requestShareUrl(final GroupInfo groupInfo) {
		GroupCommand.ShareUrlCallback callback = new GroupCommand.ShareUrlCallback() {

			@Override
			public void onInvalidCommand() {
				reportError(10000001);
			}

			@Override
			public void onShareUrl(GroupInfo group, String shareUrl) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", group);
				bundle.putString("group_share_url", shareUrl);
				notifyListeners(400031, bundle);
			}

			@Override
			public void onError(int errorCode) {
				reportError(errorCode);
			}

			// The error code is stored as an int under the same key that carries the URL on
			// success. Listeners tell the two cases apart by 400031 versus 400032. The error
			// Bundle holds the GroupInfo that was asked about, while the success Bundle holds the
			// server's.
			private void reportError(int errorCode) {
				LogManager.info(TAG, "Get group share url failed --- " + errorCode);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", groupInfo);
				bundle.putInt("group_share_url", errorCode);
				notifyListeners(400032, bundle);
			}
		};

		GroupCommand command = GroupCommand.getShareUrl(context, callback, groupInfo);
		handler.post(command);
	}

	public void applyToGroup(final GroupInfo groupInfo, final String join_remark) {
		GroupCommand.ApplyGroupCallback callback = new GroupCommand.ApplyGroupCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "apply group failed --- " + 10000001);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", groupInfo);
				bundle.putInt("group_errorCode", 10000001);
				notifyListeners(400035, bundle);
			}

			@Override
			public void onApplied(final GroupMemberInfo memberInfo) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// When the returned row has status 0, the caller's groupInfo gains one
						// member, replaces the stored group row, and a member refresh is started.
						// Any other status only stores the row before 400034 is sent.
						if (memberInfo.getStatus() == 0) {
							groupInfo.setMemberCount(groupInfo.getMemberCount() + 1);
							saveGroup(groupInfo);
							requestGroupMembers(groupInfo.getId());
						}

						GroupDao.saveGroupMember(memberInfo);
						notifyListeners(400034, memberInfo);
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "apply group failed --- " + errorCode);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", groupInfo);
				bundle.putInt("group_errorCode", errorCode);
				notifyListeners(400035, bundle);
			}
		};

		GroupCommand command = GroupCommand.applyGroup(context, callback, groupInfo.getId(), join_remark);
		handler.post(command);
	}

	/**
	 * Re-fetches one group and adopts it only when the server's member row for the current user
	 * has status 0. The existence check runs before saveGroup, so flag is true only for a group
	 * that was not stored yet. Such a group gets its members requested and is announced with
	 * 400001. Failures are only logged.
	 */
	private void fetchMissedGroup(GroupInfo groupInfo) {
		LogManager.info(TAG, "Get group local missed: " + groupInfo.getName());
		GroupCommand.GroupInfoCallback callback = new GroupCommand.GroupInfoCallback() {

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Get group local missed failed");
			}

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Get group local missed failed --");
			}

			@Override
			public void onGroupInfo(final GroupInfo group, final GroupMemberInfo groupMember) {
				LogManager.info(TAG, "Get group local missed success");
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (groupMember != null) {
							UserInfo info = new UserInfo();
							info.setUserId(userId);
							groupMember.setGroupId(group.getId());
							groupMember.setUserInfo(info);

							GroupDao.saveGroupMember(groupMember);

							if (groupMember.getStatus() == 0) {
								boolean flag = GroupDao.loadGroup(group.getId(), userId) == null;
								saveGroup(group);

								if (flag) {
									requestGroupMembers(group.getId());
									notifyListeners(400001, group);
								}
							}
						}
					}
				});
			}

		};

		GroupCommand command = GroupCommand.getGroupInfo(context, groupInfo, callback);
		handler.post(command);
	}

	/**
	 * Same handling as fetchMissedGroup, used right after a local deletion. If the server still
	 * lists the current user with status 0, the group is stored again and announced with 400001.
	 */
	private void fetchRemovedGroup(GroupInfo groupInfo) {
		LogManager.info(TAG, "Get removed group: " + groupInfo.getName());
		GroupCommand.GroupInfoCallback callback = new GroupCommand.GroupInfoCallback() {

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "Get removed group failed");
			}

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "Get removed group failed --");
			}

			@Override
			public void onGroupInfo(final GroupInfo group, final GroupMemberInfo groupMember) {
				LogManager.info(TAG, "Get removed group success");
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (groupMember != null) {
							UserInfo info = new UserInfo();
							info.setUserId(userId);
							groupMember.setGroupId(group.getId());
							groupMember.setUserInfo(info);

							GroupDao.saveGroupMember(groupMember);

							if (groupMember.getStatus() == 0) {
								boolean flag = GroupDao.loadGroup(group.getId(), userId) == null;
								saveGroup(group);

								if (flag) {
									requestGroupMembers(group.getId());
									notifyListeners(400001, group);
								}
							}
						}
					}
				});
			}

		};

		GroupCommand command = GroupCommand.getGroupInfo(context, groupInfo, callback);
		handler.post(command);
	}

	// Push Listeners

	@Override
	public void onGroupUpdated(Group group) {
		// Runs on the calling thread rather than through the handler. Only a group that is not
		// stored yet triggers any work: it is fetched for adoption, and a member fetch for it is
		// started as well.
		LogManager.info(TAG, "New group created: " + group.getName());
		boolean groupExists = GroupDao.loadGroup(group.getId().longValue(), userId) != null;

		if (!groupExists) {
			GroupInfo info = new GroupInfo(group);
			fetchMissedGroup(info);
			requestGroupMembers(group.getId().longValue());
		}
	}

	/**
	 * Saves the pushed member rows and raises the stored count by the number with status 0, as
	 * inviteMembers does. The group is then re-fetched, which also adopts it if it is not stored
	 * yet.
	 */
	@Override
	public void onMembersChanged(final Group group, final GroupMemberInfo member, final ArrayList<GroupMemberInfo> members) {
		LogManager.info(TAG, "New group member: " + members.size() + " --- group: " + group.getName());
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (members != null && !members.isEmpty()) {
					GroupDao.saveGroupMembers(members);
				}

				GroupInfo local = GroupDao.loadGroup(group.getId().longValue(), userId);

				if (local != null) {
					int count = 0;

					for (GroupMemberInfo memberInfo : members) {
						if (memberInfo.getStatus() == 0) {
							++count;
						}
					}

					local.setMemberCount(local.getMemberCount() + count);
					saveGroup(local);
				}

				// Checking for group info
				fetchMissedGroup(new GroupInfo(group));
			}
		});
	}

	/**
	 * Stores the member and sends 400024 before touching the count. The count grows by one only
	 * for status 0, and only if the group is stored. The group is re-fetched afterwards.
	 */
	@Override
	public void onMemberAdded(final Group group, final GroupMemberInfo member) {
		LogManager.info(TAG, "New group member joined");
		handler.post(new Runnable() {

			@Override
			public void run() {
				GroupDao.saveGroupMember(member);
				notifyListeners(400024, member);

				GroupInfo local = GroupDao.loadGroup(group.getId().longValue(), userId);

				if (local != null) {
					if (member.getStatus() == 0) {
						local.setMemberCount(local.getMemberCount() + 1);
						saveGroup(local);
					}
				}

				// Checking for group info
				fetchMissedGroup(new GroupInfo(group));
			}
		});
	}

	@Override
	public void onMemberRemoved(final Group group, final GroupMemberInfo member) {
		LogManager.info(TAG, "Member removed");
		handler.post(new Runnable() {

			@Override
			public void run() {
				GroupDao.deleteGroupMember(member.getUserInfo().getUserId(), group.getId());

				// When the removed member is the current user, the whole group is dropped locally
				// and 400005 is sent. fetchRemovedGroup then asks the server and restores the
				// group if the user still has status 0. For any other member, only the stored
				// count drops by one before the re-fetch.
				if (member.getUserInfo().getUserId() == userId) {
					GroupInfo info = new GroupInfo(group);
					deleteGroupLocally(info);
					notifyListeners(400005, info);

					fetchRemovedGroup(info);
				} else {
					GroupInfo local = GroupDao.loadGroup(group.getId().longValue(), userId);

					if (local != null) {
						local.setMemberCount(local.getMemberCount() - 1);
						saveGroup(local);
					}

					fetchMissedGroup(new GroupInfo(group));
				}
			}
		});
	}

	/**
	 * Deletes the pushed member's row, lowers the stored count by one if the group is stored, then
	 * re-fetches the group.
	 */
	@Override
	public void onMemberRoleChanged(final Group group, final GroupMemberInfo member) {
		LogManager.info(TAG, "Member Quit");
		handler.post(new Runnable() {

			@Override
			public void run() {
				GroupDao.deleteGroupMember(member.getUserInfo().getUserId(), group.getId());

				GroupInfo local = GroupDao.loadGroup(group.getId().longValue(), userId);

				if (local != null) {
					local.setMemberCount(local.getMemberCount() - 1);
					saveGroup(local);
				}

				// Checking for group info
				fetchMissedGroup(new GroupInfo(group));
			}

		});
	}

	/**
	 * Deletes the group locally and sends 400004. It then asks the server through
	 * fetchRemovedGroup, which restores the group if the current user is still listed with status
	 * 0.
	 */
	@Override
	public void onGroupDismissed(final Group group) {
		LogManager.info(TAG, "Group deleted");
		handler.post(new Runnable() {

			@Override
			public void run() {
				GroupInfo localGroup = new GroupInfo(group);
				deleteGroupLocally(localGroup);
				notifyListeners(400004, localGroup);

				// Checking for group info
				fetchRemovedGroup(localGroup);
			}
		});
	}

	/**
	 * Overwrites the stored group with the pushed values and sends 400003. The group is saved even
	 * if it was not stored before; members and chat history are not touched.
	 */
	@Override
	public void onGroupQuit(final Group group) {
		LogManager.info(TAG, "Group updated");
		handler.post(new Runnable() {

			@Override
			public void run() {
				GroupInfo localGroup = new GroupInfo(group);
				saveGroup(localGroup);
				notifyListeners(400003, localGroup);
			}
		});
	}

	/**
	 * Deletes the row of every listed member and lowers the stored count by the list size, as
	 * removeMembers does. The group is then re-fetched.
	 */
	@Override
	public void onMembersAdded(final Group group, final ArrayList<GroupMemberInfo> members) {
		LogManager.info(TAG, "Remove members");
		handler.post(new Runnable() {

			@Override
			public void run() {
				int count = 0;

				for (GroupMemberInfo deleteMember : members) {
					++count;
					GroupDao.deleteGroupMember(deleteMember.getUserInfo().getUserId(), group.getId());
				}
				GroupInfo local = GroupDao.loadGroup(group.getId().longValue(), userId);

				if (local != null) {
					local.setMemberCount(local.getMemberCount() - count);
					saveGroup(local);
				}

				// Checking for group info
				fetchMissedGroup(new GroupInfo(group));
			}
		});

	}

	/**
	 * Raises the group's apply count by one, creating an entry with count 1 on first use. The map
	 * is then persisted and 400054 is sent with the group id.
	 */
	@Override
	public void onMemberMuted(final Group group, final GroupMemberInfo member) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				GroupApplyInfo info = applyInfos.get(group.getId());

				if (info == null) {
					info = new GroupApplyInfo(group.getId().longValue(), 1);
					applyInfos.put(group.getId(), info);
				} else {
					info.setApplyCount(info.getApplyCount() + 1);
				}

				saveApplyInfos();
				notifyListeners(400054, group.getId().longValue());
			}
		});
	}

	@Override
	public void onMemberUnmuted(final Group group, final GroupMemberInfo member) {
		// Not Support
	}

	/**
	 * Sets the older member's stored role to 0 and the newer member's to 2, each only if a row
	 * exists. The group is then re-fetched; no listener code is sent here.
	 */
	@Override
	public void onMemberReplaced(final Group group, final GroupMemberInfo newer, final GroupMemberInfo older) {
		LogManager.info(TAG, "Group Owner Changed");
		handler.post(new Runnable() {

			@Override
			public void run() {
				GroupMemberInfo oldManager = GroupDao.loadGroupMember(older.getUserInfo().getUserId(), group.getId().longValue());

				if (oldManager != null) {
					oldManager.setGroupRole(0);
					saveGroupMember(oldManager);
				}

				GroupMemberInfo newManager = GroupDao.loadGroupMember(newer.getUserInfo().getUserId(), group.getId().longValue());

				if (newManager != null) {
					newManager.setGroupRole(2);
					saveGroupMember(newManager);
				}

				// Checking for group info
				fetchMissedGroup(new GroupInfo(group));
			}
		});
	}

	/**
	 * Removes the current user's own member row, then the whole group with its members and chat
	 * thread. The other 400005 senders pass a GroupInfo, but here the payload is a Bundle holding
	 * the group and the pushed member. fetchRemovedGroup then restores the group if the server
	 * still lists the user with status 0.
	 */
	@Override
	public void onMemberInvited(final Group group, final GroupMemberInfo member) {
		LogManager.info(TAG, "Removed from group");
		handler.post(new Runnable() {

			@Override
			public void run() {
				GroupDao.deleteGroupMember(userId, group.getId());
				GroupInfo localGroup = new GroupInfo(group);
				deleteGroupLocally(localGroup);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", localGroup);
				bundle.putSerializable("group_member_info", member);
				notifyListeners(400005, bundle);

				fetchRemovedGroup(localGroup);
			}
		});
	}

	/**
	 * Requests without a group are ignored. Otherwise the group's apply count rises by one, as in
	 * onMemberMuted. Listeners get 400054 with the id, followed by 400053 with the group.
	 */
	@Override
	public void onGroupRequest(GroupRequest request) {
		if (request != null) {
			if (request.getGroup() != null) {
				final GroupInfo group = new GroupInfo(request.getGroup());

				handler.post(new Runnable() {

					@Override
					public void run() {
						GroupApplyInfo info = applyInfos.get(group.getId());

						if (info == null) {
							info = new GroupApplyInfo(group.getId(), 1);
							applyInfos.put(group.getId(), info);
						} else {
							info.setApplyCount(info.getApplyCount() + 1);
						}

						saveApplyInfos();
						notifyListeners(400054, group.getId());
						notifyListeners(400053, group);
					}
				});

			}
		}
	}

	/**
	 * If the member's group is not stored, the pushed row is not saved; the group is fetched
	 * instead, and it is stored only if the current user has status 0. Otherwise the pushed row is
	 * saved and sent with 400040.
	 */
	@Override
	public void onMemberLeft(final GroupMemberInfo member) {
		LogManager.info(TAG, "Group member info update");
		handler.post(new Runnable() {

			@Override
			public void run() {
				boolean flag = GroupDao.loadGroup(member.getGroupId(), userId) == null;

				if (flag) {
					GroupInfo info = new GroupInfo();
					info.setId(member.getGroupId());
					fetchMissedGroup(info);
				} else {
					GroupDao.saveGroupMember(member);
					notifyListeners(400040, member);
				}
			}
		});
	}

	/**
	 * Stored roles change only after the server agrees, and listeners get 400041 before
	 * swapGroupRoles updates them. Failures send 400042 with a Bundle holding the member under
	 * group_info and the error code.
	 */
	public void transferOwner(final GroupInfo group, final GroupMemberInfo member) {
		LogManager.info(TAG, "transfer group owner to groupId : " + group.getId());
		GroupCommand.RemoveCallback callback = new GroupCommand.RemoveCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "transfer group owner failed --- " + 10000001);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", member);
				bundle.putInt("group_errorCode", 10000001);
				notifyListeners(400042, bundle);
			}

			@Override
			public void onSucceeded() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						notifyListeners(400041, member);
						swapGroupRoles(group, member);
					}

				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "transfer group owner failed --- " + errorCode);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", member);
				bundle.putInt("group_errorCode", errorCode);
				notifyListeners(400042, bundle);
			}
		};

		GroupCommand command = GroupCommand.transferGroupOwner(context, callback, member);
		handler.post(command);
	}

	/**
	 * Sets the current user's stored role to 2 and the chosen member's to 0, skipping rows that
	 * are missing. It then sends 400001 with no payload.
	 */
	private void swapGroupRoles(GroupInfo group, GroupMemberInfo member) {
		LogManager.info(TAG, "transfer group role ");
		GroupMemberInfo myInfo = GroupDao.loadGroupMember(userId, group.getId());
		GroupMemberInfo newCreator = GroupDao.loadGroupMember(member.getUserInfo().getUserId(), group.getId());

		if (myInfo != null) {
			myInfo.setGroupRole(2);
			saveGroupMember(myInfo);
		}

		if (newCreator != null) {
			newCreator.setGroupRole(0);
			saveGroupMember(newCreator);
		}

		notifyEmpty(400001);
	}

	// get Back new member info
	public void getGroupMembersFromServer(final GroupInfo groupInfo, final String cursor) {
		// Nothing is stored: the server response is forwarded in a Bundle with 400043. The refresh
		// flag is true when cursor is empty, which marks a first page. Failures send 400044 with
		// the group and error code.
		LogManager.info(TAG, "Get group members: " + groupInfo.getId());
		GroupCommand.NewMembersCallback callback = new GroupCommand.NewMembersCallback() {

			@Override
			public void onInvalidCommand() {
				onError(10000001);
			}

			@Override
			public void onNewMembers(GroupNewMemberListResponse response) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", groupInfo);
				bundle.putSerializable("group_new_member_respones", response);
				bundle.putBoolean("group_new_member_refresh", TextUtils.isEmpty(cursor));
				notifyListeners(400043, bundle);
			}

			@Override
			public void onError(int errorCode) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", groupInfo);
				bundle.putInt("group_errorCode", errorCode);
				notifyListeners(400044, bundle);
			}
		};

		GroupCommand command = GroupCommand.getNewMembers(context, groupInfo, cursor, callback);
		handler.post(command);
	}

	/**
	 * Sends GroupCommand.approveNewMember for the user and group. Success only sends 400045 with
	 * the group and changes no stored data. Failures send 400046 with the group and error code.
	 */
	public void transferOwnerToUser(final GroupInfo groupInfo, final UserInfo userInfo) {
		GroupCommand.RemoveCallback callback = new GroupCommand.RemoveCallback() {

			@Override
			public void onInvalidCommand() {
				LogManager.info(TAG, "transfer group owner failed --- " + 10000001);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", groupInfo);
				bundle.putInt("group_errorCode", 10000001);
				notifyListeners(400046, bundle);
			}

			@Override
			public void onSucceeded() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						notifyListeners(400045, groupInfo);
					}

				});
			}

			@Override
			public void onError(int errorCode) {
				LogManager.info(TAG, "transfer group owner failed --- " + errorCode);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_info", groupInfo);
				bundle.putInt("group_errorCode", errorCode);
				notifyListeners(400046, bundle);
			}
		};

		GroupCommand command = GroupCommand.approveNewMember(context, userInfo, groupInfo, callback);
		handler.post(command);
	}

	/**
	 * Works like getGroupMembersFromServer but is not tied to one group. It forwards the response
	 * with 400047 and a refresh flag set for an empty cursor, or the error with 400048.
	 */
	public void requestAllNewMembers(final String cursor) {
		LogManager.info(TAG, "Get all group new members ");
		GroupCommand.AllMembersCallback callback = new GroupCommand.AllMembersCallback() {

			@Override
			public void onInvalidCommand() {
				onError(10000001);
			}

			@Override
			public void onAllMembers(GroupNewMemberListResponse response) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_new_member_respones", response);
				bundle.putBoolean("group_new_member_refresh", TextUtils.isEmpty(cursor));
				notifyListeners(400047, bundle);
			}

			@Override
			public void onError(int errorCode) {
				Bundle bundle = new Bundle();
				bundle.putInt("group_errorCode", errorCode);
				notifyListeners(400048, bundle);
			}
		};

		GroupCommand command = GroupCommand.getAllMembers(context, cursor, callback);
		handler.post(command);
	}

	/**
	 * Forwards the server response for requestId with 400051, or the error code with 400052;
	 * nothing is cached.
	 */
	public void requestNewMemberComments(final long requestId) {
		LogManager.info(TAG, "Get new member joined group comments requestId : " + requestId);
		GroupCommand.AllNewMembersCallback callback = new GroupCommand.AllNewMembersCallback() {

			@Override
			public void onInvalidCommand() {
				onError(10000001);
			}

			@Override
			public void onAllNewMembers(GroupAllNewMemberListResponse response) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_new_member_respones", response);
				notifyListeners(400051, bundle);
			}

			@Override
			public void onError(int errorCode) {
				Bundle bundle = new Bundle();
				bundle.putInt("group_errorCode", errorCode);
				notifyListeners(400052, bundle);
			}

		};

		GroupCommand command = GroupCommand.getAllNewMembers(context, requestId, callback);
		handler.post(command);
	}

	/**
	 * Sends the comment for requestId, then forwards the response with 400049 or the error code
	 * with 400050.
	 */
	public void replyNewMemberComment(final long requestId, final String comment) {
		LogManager.info(TAG, "Reply new member joined group requestId : " + requestId);
		GroupCommand.ReplyCommentCallback callback = new GroupCommand.ReplyCommentCallback() {

			@Override
			public void onInvalidCommand() {
				onError(10000001);
			}

			@Override
			public void onCommentReplied(ReplyJoinedGroupCommentResponse response) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("group_new_member_respones", response);
				notifyListeners(400049, bundle);
			}

			@Override
			public void onError(int errorCode) {
				Bundle bundle = new Bundle();
				bundle.putInt("group_errorCode", errorCode);
				notifyListeners(400050, bundle);
			}

		};

		GroupCommand command = GroupCommand.replyJoinedGroupComment(context, requestId, comment, callback);
		handler.post(command);
	}

}
