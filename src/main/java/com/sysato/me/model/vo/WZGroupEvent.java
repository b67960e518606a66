/*
 * Turns a stored group-event JSON string into a localized, human-readable notice line.
 * getInforamtion parses the string once, reads the numeric action, and sends the "data" object to
 * one builder per supported action. Each builder deserializes GroupMember or Group objects with
 * Gson and picks names. The friend list's display name wins where a builder looks it up; otherwise
 * the server nickname or group alias is used. The builder then fills a string resource. Actions
 * with no builder yield an empty string.
 */
package com.sysato.me.model.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.response.Group;
import com.sysato.me.model.response.GroupMember;

import java.util.ArrayList;

public class WZGroupEvent {

	/**
	 * The raw event JSON as received, kept unparsed. Every getInforamtion call parses it again.
	 */
	private String eventJsonStr;

	public WZGroupEvent(String eventJsonStr) {
		this.eventJsonStr = eventJsonStr;
	}

	public String getEventJsonStr() {
		return eventJsonStr;
	}
	/**
	 * Returns "" for an empty string, for malformed JSON, for JSON that maps to no event, and for
	 * every action without a builder. The supported actions are invite, single remove, quit, join,
	 * multi-remove and owner transfer. The builders expect the top-level element to be an object
	 * holding a "data" object.
	 */
	public String getInforamtion(Context context){
		String infor = "";
		if(TextUtils.isEmpty(eventJsonStr)){
			return infor;
		}
		JsonElement jsonElement;
		Event event;
		try {
			JsonParser parser = new JsonParser();
			jsonElement = parser.parse(eventJsonStr);
			Gson gson = new Gson();
			// Only the action field is used for dispatch. The parsed jsonElement is kept so each
			// builder can read its own "data" shape without parsing again.
			event = gson.fromJson(jsonElement, Event.class);
			if(event == null){
				return infor;
			}
		} catch (JsonSyntaxException syntaxException) {
			syntaxException.printStackTrace();
			return infor;
		}
		// Action values come from the Action interface. For example, action 3 goes to
		// removeInformation, while action 1 falls through with infor still "".
		switch (event.getAction()) {
		case Action.CREATED:
			/* group created */
			break;
		case Action.INVITE_MEMBERS:
			infor = inviteInformation(jsonElement.getAsJsonObject().getAsJsonObject("data"),context);
			break;
		case Action.REMOVE_MEMBER:
			infor = removeInformation(jsonElement.getAsJsonObject().getAsJsonObject("data"),context);
			break;
		case Action.MEMBER_QUIT:
			infor = quitInformation(jsonElement.getAsJsonObject().getAsJsonObject("data"),context);
			break;
		case Action.MEMBER_JOINED:
			infor = joinedInformation(jsonElement.getAsJsonObject().getAsJsonObject("data"),context);
			break;
		case Action.DELETED:
			/* group deleted */
			break;
		case Action.UPDATED:
			/* group updated */
			break;
		case Action.REMOVE_MEMBERS:
			infor = removeMembersInformation(jsonElement.getAsJsonObject().getAsJsonObject("data"),context);
			break;
		case Action.MEMBER_APPLY:
			/* group apply */
			break;
		case Action.APPROVE_APPLY:
			/* group approve apply */
			break;
		case Action.OWNER_TRANSFTER:
		    infor = transferInformation(jsonElement.getAsJsonObject().getAsJsonObject("data"),context);
		    break;
		case Action.REMOVE_FROM_GROUP:
			/* group deleted from group */
		    break;
		default:
			break;
		}
		return infor;
	}

	/**
	 * Reads "inviter" and the "members" array from the data block. It lists every invited member
	 * except the inviter, using each member's friend-list display name when one exists and the
	 * nickname otherwise. The names are joined with the localized separator.
	 */
	private String inviteInformation(JsonObject jsonBlock, Context context) {
		JsonObject objectJson = jsonBlock.getAsJsonObject("inviter");
		JsonArray membersJsons = jsonBlock.getAsJsonArray("members");
		Gson gson = new Gson();
		GroupMember inviter = gson.fromJson(objectJson, GroupMember.class);
		ArrayList<GroupMember> groupMembers = new ArrayList<GroupMember>();
		for (JsonElement json : membersJsons) {
			groupMembers.add(gson.fromJson(json, GroupMember.class));
		}
		StringBuilder userNamesBuilder = new StringBuilder("");
		String sparator = context.getString(R.string.group_event_separator);
		for (GroupMember groupMember : groupMembers) {
			Long memberId = groupMember.getMember().getId();
			Long inviterId = inviter.getMember().getId();
			// the inviter is not listed among the invited members
			if (memberId == null ? inviterId == null : memberId.equals(inviterId)) {
				continue;
			}
			// FriendManager's lookup returns null for users it does not know, and then the server
			// nickname stays in place.
			UserInfo userInfo = FriendManager.getInstance().getUserInfo(
					groupMember.getMember().getId());
			String userNick = groupMember.getMember().getNickname();
			if (userInfo != null) {
				userNick = userInfo.getDisplayName();
			}
			userNamesBuilder.append(userNick).append(sparator);
		}
		// Every name was followed by a separator, so the last one is cut off. For example, with
		// separator ", " the text "Ann, Bo, " loses 2 chars and becomes "Ann, Bo". When no name
		// was added, the text stays empty.
		String userNamesString = userNamesBuilder.toString();
		if (userNamesString.length() > 0) {
			userNamesString = userNamesString.substring(0,
					userNamesString.length() - sparator.length());
		}
		// The inviter appears by its server nickname, not a friend-list display name.
		return String.format(
				context.getString(R.string.group_event_invite_infor),
				inviter.getMember().getNickname(), userNamesString);
	}

	/**
	 * Builds the single-member removal notice. The group owner is treated as the one who removed
	 * the member. It returns "" when the removed member or its user is absent.
	 */
	private String removeInformation(JsonObject jsonBlock, Context context) {
		JsonObject memberJson = jsonBlock.getAsJsonObject("member");
		JsonObject groupJson = jsonBlock.getAsJsonObject("group");
		Gson gson = new Gson();
		GroupMember removedMember = gson.fromJson(memberJson, GroupMember.class);
		Group group = gson.fromJson(groupJson, Group.class);
		if (removedMember == null || removedMember.getMember() == null) {
			return "";
		}
		UserInfo removeInfo = FriendManager.getInstance().getUserInfo(removedMember.getMember().getId());
		String removedNick = removedMember.getMember().getNickname();
		if(removeInfo != null){
			removedNick = removeInfo.getDisplayName();
		}
		// The owner name stays empty when the data block carries no group or the group has no
		// owner. The format string still receives it as its first argument.
		String ownerNick = "";
		if(group != null && group.getOwner() != null){
			UserInfo ownerInfo = FriendManager.getInstance().getUserInfo(group.getOwner().getId());
			if(ownerInfo != null){
				ownerNick = ownerInfo.getDisplayName();
			}else{
				ownerNick = group.getOwner().getNickname();
			}
		}
		return String.format(
				context.getString(R.string.group_event_remove_infor),
				ownerNick, removedNick);
	}

	/**
	 * Builds the quit notice from the "member" entry, preferring the friend-list display name over
	 * the nickname. It returns "" if the member or its user is missing.
	 */
	private String quitInformation(JsonObject jsonBlock, Context context) {
		JsonObject memberJson = jsonBlock.getAsJsonObject("member");
		Gson gson = new Gson();
		GroupMember quitMember = gson.fromJson(memberJson, GroupMember.class);
		if (quitMember == null || quitMember.getMember() == null) {
			return "";
		}
		UserInfo quitInfo = FriendManager.getInstance().getUserInfo(quitMember.getMember().getId());
		String quitNick = quitMember.getMember().getNickname();
		if (quitInfo != null) {
			quitNick = quitInfo.getDisplayName();
		}
		return String.format(
				context.getString(R.string.group_event_quit_infor),
				quitNick);
	}

	/**
	 * Same name lookup as quitInformation, filled into the join message instead.
	 */
	private String joinedInformation(JsonObject jsonBlock, Context context) {
		JsonObject memberJson = jsonBlock.getAsJsonObject("member");
		Gson gson = new Gson();
		GroupMember joinedMember = gson.fromJson(memberJson, GroupMember.class);
		if (joinedMember == null || joinedMember.getMember() == null) {
			return "";
		}
		UserInfo joinedInfo = FriendManager.getInstance().getUserInfo(joinedMember.getMember().getId());
		String joinedNick = joinedMember.getMember().getNickname();
		if(joinedInfo != null){
			joinedNick = joinedInfo.getDisplayName();
		}
		return String.format(
				context.getString(R.string.group_event_joined_infor),
				joinedNick);

	}

	/**
	 * Handles removal of several members at once. It uses "admin" as the actor and the "members"
	 * array as the removed users. It reuses the single-remove message resource, so both actions
	 * read the same way. Unlike the invite list, no member is skipped here.
	 */
	private String removeMembersInformation(JsonObject jsonBlock, Context context) {
		JsonObject adminJson = jsonBlock.getAsJsonObject("admin");
		JsonArray membersJsons = jsonBlock.getAsJsonArray("members");
		Gson gson = new Gson();
		GroupMember adminMember = gson.fromJson(adminJson, GroupMember.class);
		ArrayList<GroupMember> removeMembers = new ArrayList<GroupMember>();
		for (JsonElement memberJson : membersJsons) {
			removeMembers.add(gson.fromJson(memberJson, GroupMember.class));
		}
		StringBuilder builder = new StringBuilder("");
		String sparator = context.getString(R.string.group_event_separator);
		for (GroupMember member : removeMembers) {
		    UserInfo memInfo = FriendManager.getInstance().getUserInfo(member.getMember().getId());
		    String memNick = member.getMember().getNickname();
		    if(memInfo != null){
		        memNick = memInfo.getDisplayName();
		    }
			builder.append(memNick).append(sparator);
		}
		String usernames = builder.toString();
		if (usernames.length() > 0) {
			usernames = usernames.substring(0,
					usernames.length() - sparator.length());
		}
		// The admin is named by server nickname; the removed members were named by friend-list
		// display name when known.
		return String.format(
				context.getString(R.string.group_event_remove_infor),
				adminMember.getMember().getNickname(), usernames);

	}

	/**
	 * Builds the ownership-transfer notice from "old_owner" and "owner". It returns "" if either
	 * entry or its user is missing.
	 */
	private String transferInformation(JsonObject jsonBlock, Context context) {
		JsonObject oldOwnerJson = jsonBlock.getAsJsonObject("old_owner");
		JsonObject newOwnerJson  = jsonBlock.getAsJsonObject("owner");
		Gson gson = new Gson();
		GroupMember oldOwnerMember = gson.fromJson(oldOwnerJson, GroupMember.class);
		GroupMember newOwnerMember = gson.fromJson(newOwnerJson, GroupMember.class);
		if(oldOwnerMember == null || oldOwnerMember.getMember() == null
		        || newOwnerMember == null || newOwnerMember.getMember() == null){
		    return "";
		}
		String oldOwnerSystemName = oldOwnerMember.getMember().getNickname();
		String oldOwnerDisplayName = oldOwnerMember.getAlias();
		String newOwnerSystemName = newOwnerMember.getMember().getNickname();
        String newOwnerDisplayName = newOwnerMember.getAlias();
        // The group alias is preferred, and the nickname is used when the alias is null or empty.
        // Friend-list display names are not consulted for this event.
        if(TextUtils.isEmpty(oldOwnerDisplayName)){
            oldOwnerDisplayName = oldOwnerSystemName;
        }
        if(TextUtils.isEmpty(newOwnerDisplayName)){
            newOwnerDisplayName = newOwnerSystemName;
        }
		return String.format(
				context.getString(R.string.group_event_transfer_infor),
				oldOwnerDisplayName,newOwnerDisplayName);

	}

	/**
	 * The Gson target for the top-level event. Only action is read by this class.
	 */
	private class Event {
		private int action;
		private int type;

		public int getAction() {
			return action;
		}

		public void setAction(int action) {
			this.action = action;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

	}

	/**
	 * Numeric action codes matched against the parsed event's action field in getInforamtion.
	 */
	public interface Action {
		int UNKNOW_ACTION = 0;
		int CREATED = 1;
		int INVITE_MEMBERS = 2;
		int REMOVE_MEMBER = 3;
		int MEMBER_QUIT = 4;
		int MEMBER_JOINED = 5;
		int DELETED = 6;
		int UPDATED = 7;
		int REMOVE_MEMBERS = 8;
		int MEMBER_APPLY = 9;
		int APPROVE_APPLY = 10;
		int OWNER_TRANSFTER = 11;
		int REMOVE_FROM_GROUP = 12;
	}
}
